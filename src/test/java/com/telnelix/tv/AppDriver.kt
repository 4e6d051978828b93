package com.telnelix.tv

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** Drives the app's Compose screens in a test: reads the texts on screen, clicks and types through semantics. */
class AppDriver(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // Every window: the activity's and those of the dialogs over it.
        val windows = windows()
        windows.flatMap(::composeRoots).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun windows() = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }

    /** Lets the main looper run for [ms]; Robolectric draws nothing, so the layout that drawing would bring is asked for. */
    private fun idle(ms: Long = 16) {
        windows().flatMap(::composeRoots).forEach { it.view.requestLayout() }
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    fun texts(): List<String> = nodes().flatMap { n ->
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)))
            .map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    fun shows(text: String) = texts().any { it.contains(text) }

    /** Lets the main looper and the app's background work run until [done], or fails after [seconds]. */
    fun waitFor(seconds: Long = 10, what: String = "", done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end)
                throw AssertionError("timed out waiting for $what; on screen: ${texts()}; requests: ${TestServer.seen}")
            Thread.sleep(20)
        }
    }

    fun waitForText(text: String, seconds: Long = 10) = waitFor(seconds, "\"$text\"") { shows(text) }

    /** Advances the main clock, for the app's own delays (debounces, polls). */
    fun pass(duration: Duration) = idle(duration.toMillis())

    private fun clickable(text: String): SemanticsNode {
        val hits = nodes().filter { n -> textsOf(n).any { it == text } }
        for (hit in hits) {
            var n: SemanticsNode? = hit
            while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
            if (n != null) return n
        }
        throw AssertionError("nothing clickable shows \"$text\"; on screen: ${texts()}")
    }

    /** An app string, formatted with [args]. */
    fun text(id: Int, vararg args: Any): String = activity.getString(id, *args)

    fun click(text: String) {
        clickable(text).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the [index]th text field on screen. */
    fun type(index: Int, text: String) {
        val fields = nodes().filter { SemanticsActions.SetText in it.config }
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    private fun textsOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun composeRoots(v: View): List<ViewRootForTest> = buildList {
        if (v is ViewRootForTest) add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) addAll(composeRoots(v.getChildAt(i)))
    }

    companion object {
        private var last: AppDriver? = null

        /**
         * Closes the last activity, so its animations and work stop, and lets its last frame run: a frame left pending
         * would keep the next test from drawing at all.
         */
        fun closeLast() {
            last?.runCatching {
                val state = activity.lifecycle.currentState
                if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause()
                if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop()
                controller.destroy()
                idle(200)
            }
            last = null
        }

        /** Starts the app signed in to the test server's account in [state], whose overview carries [extra]. */
        fun startSignedIn(state: String = "ACTIVE", entitled: Boolean = true, extra: String = ""): AppDriver {
            TestServer.account(state, entitled)
            TestServer.on("GET", "/tv-account/me", TestServer.overview(state = state, entitled = entitled, extra = extra))
            TestServer.signedIn(RuntimeEnvironment.getApplication())
            return start()
        }

        fun start(): AppDriver = AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup()).also { last = it }
    }
}
