package com.telnelix.tv.account

import com.telnelix.tv.AppDriver
import com.telnelix.tv.R
import com.telnelix.tv.TestServer
import com.telnelix.tv.data.TvGraph
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The root's jobs past those in SessionJobsTest: register, offline, the gate's re-checks, theme and presence. */
@RunWith(RobolectricTestRunner::class)
class RootJobsTest {
    @Before
    fun setUp() = TestServer.reset()


    // The activity is closed while this test's application still holds its receivers and services.
    @After
    fun tearDown() = AppDriver.closeLast()

    @Test
    fun registeringATakenEmailShowsItsErrorAndAFreeOneReachesThePaywall() {
        TestServer.account(state = "NEW", entitled = false)
        TestServer.on("POST", "/tv-account/register") { TestServer.error(409, "TV_EMAIL_TAKEN") }
        val app = AppDriver.start()
        app.waitForText(app.text(R.string.auth_welcome))
        app.click(app.text(R.string.auth_to_register))
        app.waitForText(app.text(R.string.auth_create))
        app.type(0, TestServer.EMAIL)
        app.type(1, TestServer.PASSWORD)
        app.click(app.text(R.string.auth_register))
        app.waitForText(app.text(R.string.err_email_taken))
        assertTrue(TestServer.bodies["POST /tv-account/register"]!!.contains(TestServer.EMAIL))

        TestServer.account(state = "NEW", entitled = false)
        app.click(app.text(R.string.auth_register))
        app.waitForText(app.text(R.string.pay_title))
        assertEquals(0, TestServer.count("POST /tv-account/login"))
    }

    @Test
    fun anUnreachableServerGivesTheOfflineScreenWithRetryAndSignOut() {
        TestServer.account()
        TestServer.on("GET", "/tv-account/me") { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        TestServer.signedIn(RuntimeEnvironment.getApplication())
        val app = AppDriver.start()
        app.waitForText(app.text(R.string.offline_title))

        val before = TestServer.count("GET /tv-account/me")
        app.click(app.text(R.string.retry))
        app.waitFor(what = "a new GET /me") { TestServer.count("GET /tv-account/me") > before }
        app.waitForText(app.text(R.string.offline_title))

        app.click(app.text(R.string.sign_out))
        app.waitForText(app.text(R.string.auth_welcome))
        assertEquals(null, TvGraph.get(app.activity).token)
    }

    @Test
    fun theDeviceLimitScreenRemovesADeviceAndReloadsTheAccount() {
        val devices = ""","devices":{"max":1,"list":[{"id":"d1","current":true},{"id":"d 2","name":"Kitchen box","allowed":false}]}"""
        val app = AppDriver.startSignedIn(state = "DEVICE_LIMIT", entitled = false, extra = devices)
        app.waitForText(app.text(R.string.device_limit_title, 1))
        app.waitForText("Kitchen box")
        TestServer.on("DELETE", "/tv-account/devices/d+2") {
            TestServer.on("GET", "/tv-account/me", TestServer.overview())
            TestServer.ok("{}")
        }
        app.click(app.text(R.string.devices_remove))
        app.waitForText("Stiri Test")
        assertTrue(TestServer.seen.indexOf("DELETE /tv-account/devices/d+2") < TestServer.seen.lastIndexOf("GET /tv-account/me"))
    }

    @Test
    fun checkAgainOnThePaywallOpensHomeOnceTheServerSaysEntitled() {
        val app = AppDriver.startSignedIn(state = "EXPIRED", entitled = false)
        app.waitForText(app.text(R.string.pay_state_expired))
        // The launch checks twice (the view model's start and the first resume), and their answers are not ordered with
        // a later check's: both are let in before the server changes.
        app.waitFor { TestServer.seen.count { it == "GET /tv-account/me" } >= 2 }
        val settled = System.currentTimeMillis() + 1000
        app.waitFor { System.currentTimeMillis() > settled }
        TestServer.on("GET", "/tv-account/me", TestServer.overview(state = "STOPPED", entitled = false))
        app.click(app.text(R.string.pay_check))
        app.waitForText(app.text(R.string.pay_state_stopped))

        TestServer.on("GET", "/tv-account/me", TestServer.overview())
        app.click(app.text(R.string.pay_check))
        app.waitForText("Stiri Test")
    }

    @Test
    fun theThemeToggleSavesTheOppositeOfWhatIsShown() {
        val app = AppDriver.startSignedIn()
        app.waitForText("Stiri Test")
        val prefs = TvGraph.get(app.activity).prefs
        // No saved choice: the system's (light under Robolectric) is shown, so the first toggle saves dark.
        assertEquals(null, prefs.theme)
        app.click(app.text(R.string.theme_dark))
        assertEquals("dark", prefs.theme)
        app.click(app.text(R.string.theme_light))
        assertEquals("light", prefs.theme)
    }

    @Test
    fun presenceIsReportedOnceSignedIn() {
        // The minute between reports is a delay on Compose's effect dispatcher, which runs on the wall clock: not waited for here.
        val app = AppDriver.startSignedIn()
        app.waitFor(what = "presence") { TestServer.count("POST /tv-account/presence") == 1 }
        // Nothing plays, so no channel is named.
        assertFalse(TestServer.bodies["POST /tv-account/presence"]!!.contains("channelId"))
    }
}
