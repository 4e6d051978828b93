package com.telnelix.tv

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

/**
 * The start: Android loads the app; here Robolectric stands in for it. This does the host's part and no more: it
 * points the hosts setting at the stub server (`-Dstub=http://localhost:8080` by default), builds MainActivity, lets
 * the main looper run, and prints the texts on the screen. Left out of the normal test run; see the README.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        System.setProperty("telnelix.host", System.getProperty("stub", "http://localhost:8080"))
        val app = AppDriver.start()
        app.waitFor(30, "the session check") { !app.shows(app.activity.getString(R.string.checking_account)) }
        app.pass(Duration.ofSeconds(2))
        println(app.texts().filter { it.isNotBlank() }.joinToString("\n"))
    }
}
