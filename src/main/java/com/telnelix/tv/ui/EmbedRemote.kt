package com.telnelix.tv.ui

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.webkit.WebView
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Drives the attached embed page: synthetic taps in its centre and commands through its
 * `__rcFilmCmd` hook.
 */
public object EmbedRemote {

    /**
     * Held weakly so this object never keeps a WebView alive; every use tolerates the view being
     * gone.
     */
    private var page: WeakReference<WebView>? = null
    private var autoTaps: List<Runnable> = emptyList()
    private var commandId = 0

    internal fun attach(view: WebView) {
        page = WeakReference(view)
    }

    internal fun detach(view: WebView) {
        // Only the view currently attached can detach, so a late detach from a replaced view
        // leaves the newer one attached.
        if (page?.get() === view) {
            cancelAutoStart()
            page = null
        }
    }

    /** Cancels any pending auto-start taps and taps the attached page once. */
    public fun press() {
        cancelAutoStart()
        page?.get()?.let(::tap)
    }

    /**
     * Sends a command to the page's `window.__rcFilmCmd` hook, if it has one. Every call
     * gets a new id.
     */
    public fun command(type: String, value: Double = 0.0) {
        // Bumped even when no page is attached, so the first command sent carries id 1 at the
        // earliest.
        commandId += 1
        page?.get()?.evaluateJavascript(
            "window.__rcFilmCmd&&window.__rcFilmCmd({id:$commandId,type:${JSONObject.quote(type)},value:$value})",
            null,
        )
    }

    /**
     * Stop the film making any sound: unload the page, then pause the WebView.
     */
    public fun silence() {
        cancelAutoStart()
        page?.get()?.let { view ->
            view.loadUrl("about:blank")
            view.onPause()
        }
    }

    /**
     * Taps the page once after each of [AUTO_TAP_DELAYS_MS], replacing any taps still pending.
     */
    internal fun autoStart(view: WebView) {
        cancelAutoStart()
        autoTaps = AUTO_TAP_DELAYS_MS.map { delay ->
            Runnable { tap(view) }.also { view.postDelayed(it, delay) }
        }
    }

    private fun cancelAutoStart() {
        page?.get()?.let { view -> autoTaps.forEach(view::removeCallbacks) }
        autoTaps = emptyList()
    }

    private fun tap(view: WebView) {
        // The tap lands in the middle of the view, e.g. (960, 540) on a 1920x1080 view.
        val x = view.width / 2f
        val y = view.height / 2f
        // Both events share this down time; the up event follows TAP_MS (60 ms) later with its own
        // event time.
        val down = SystemClock.uptimeMillis()
        touch(view, down, down, MotionEvent.ACTION_DOWN, x, y)
        view.postDelayed(
            { touch(view, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y) },
            TAP_MS,
        )
    }

    private fun touch(view: WebView, down: Long, now: Long, action: Int, x: Float, y: Float) {
        // One pointer, pressure and size 1, no meta state; recycle returns the event to the pool
        // once dispatched.
        MotionEvent.obtain(down, now, action, x, y, 1f, 1f, 0, 1f, 1f, 0, 0).apply {
            source = InputDevice.SOURCE_TOUCHSCREEN
            view.dispatchTouchEvent(this)
            recycle()
        }
    }

    private const val TAP_MS = 60L

    /**
     * Each delay counts from the autoStart call, so taps fall at 90 ms, 1 s and 2 s.
     */
    private val AUTO_TAP_DELAYS_MS = listOf(90L, 1_000L, 2_000L)
}
