/*
 * Runs the account features end to end under Robolectric. Each test starts the app signed in
 * against TestServer, with an overview shaped by extra JSON, and drives the screens by their
 * visible text. It then checks both what shows on screen and which requests and bodies the server
 * recorded. Routes are swapped during a test to play the server's side, for example to mark an
 * account paid. The app's timed account checks are driven by advancing the main clock with pass.
 * Where the screen cannot show a result, the view-model state is read from the activity's own
 * ViewModelProvider.
 */
package com.telnelix.tv.account

import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import com.telnelix.tv.AppDriver
import com.telnelix.tv.R
import com.telnelix.tv.TestServer
import com.telnelix.tv.data.TvGraph
import com.telnelix.tv.ui.SessionViewModel
import com.telnelix.tv.ui.TvViewModel
import com.telnelix.tv.ui.formatPrice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Payment, account, devices and adult PIN jobs, each driven from the screen the root wires it to. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Each test starts from a reset server: no routes or recorded requests, a fresh app graph, and
     * the previous activity closed.
     */
    @Before
    fun setUp() = TestServer.reset()

    /**
     * The same application that TestServer.reset rebuilt the graph for.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Replaces only the overview route, so the app's next account check sees the new state;
     * overview splices extra in before its closing brace.
     */
    private fun me(state: String = "ACTIVE", entitled: Boolean = true, extra: String = "") =
        TestServer.on("GET", "/tv-account/me", TestServer.overview(state = state, entitled = entitled, extra = extra))

    /** Opens the account sheet from the home screen's top row. */
    private fun AppDriver.account(): AppDriver = apply {
        // The home screen must have loaded its channels before the top row's account button is
        // there to click.
        waitForText("Stiri Test")
        click(text(R.string.account_title))
        // The delete button marks the account sheet as open.
        waitForText(text(R.string.account_delete))
    }

    /** Types into the [fromEnd]th text field counted from the last (the open sheet's fields come last). */
    private fun AppDriver.typeLast(fromEnd: Int, value: String) =
        type(nodes().count { SemanticsActions.SetText in it.config } - 1 - fromEnd, value)

    /**
     * Asking with the activity as owner returns the same SessionViewModel instance the screens
     * use.
     */
    private fun session(app: AppDriver) = ViewModelProvider(app.activity)[SessionViewModel::class.java]

    // The activity is closed while this test's application still holds its receivers and services.
    @After
    fun tearDown() = AppDriver.closeLast()

    /**
     * Covers checkout by card: the link shown after choosing a plan, the dialog staying open while
     * unpaid, and its closing once paid.
     */
    @Test
    fun cardCheckoutShowsTheLinkWaitsWhileUnpaidAndClosesOncePaid() {
        // Makes the device report the leanback (TV) feature.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        // The leading comma is needed because overview inserts extra straight after its payment
        // object.
        val plans = ""","billing":{"card":{"available":true,"plans":[{"period":"MONTHLY","amountMinor":999,"currency":"EUR"},""" +
            """{"period":"YEARLY","amountMinor":9999,"currency":"EUR"}]}}"""
        // A NEW, unentitled account lands on the payment gate, with both card plans offered.
        val app = AppDriver.startSignedIn(state = "NEW", entitled = false, extra = plans)
        // The answer carries a long url and a shortUrl; the assertion below expects the short one,
        // without its scheme.
        TestServer.on("POST", "/tv-account/billing/checkout",
            """{"url":"https://pay.example/c/long","shortUrl":"https://pay.example/s/1"}""")
        app.waitForText(app.text(R.string.card_title))
        // The year plan shows what it saves over twelve months: 11988 - 9999.
        assertTrue(app.shows(app.text(R.string.card_save, formatPrice(1989, "EUR"))))
        app.click(app.text(R.string.card_monthly))
        app.waitForText(app.text(R.string.card_or_open, "pay.example/s/1"))
        // Recorded bodies are keyed "METHOD /path", so the last checkout body shows which plan was
        // sent.
        assertTrue(TestServer.bodies["POST /tv-account/billing/checkout"]!!.contains("\"period\":\"MONTHLY\""))

        // Still unpaid at the first check 4 s on: the dialog stays. (A new reference shows that check ran.)
        TestServer.on("GET", "/tv-account/me",
            TestServer.overview(state = "NEW", entitled = false, extra = plans).replace("\"C1\"}", "\"C2\"}"))
        // Advances the main clock past the app's 4 s check.
        app.pass(Duration.ofSeconds(4))
        // The replace changes every "C1"} in the overview, so both the account code and the
        // payment reference read C2; seeing C2 proves the check ran.
        app.waitForText("C2")
        assertTrue(app.shows(app.text(R.string.card_or_open, "pay.example/s/1")))

        // The test marks the account paid; the next check closes the dialog and the gate opens.
        TestServer.on("GET", "/tv-account/me",
            TestServer.overview(extra = plans).replace("\"entitled\":true", "\"entitled\":true,\"paidUntil\":\"2030-01-01T00:00:00Z\""))
        app.pass(Duration.ofSeconds(4))
        app.waitForText("Stiri Test")
        // The checkout link is cleared once payment is seen.
        assertNull(session(app).cardPay.value.link)
    }

    /**
     * Stopping and resuming renewal each round-trip once to the server, and the button label
     * follows the returned overview.
     */
    @Test
    fun theCardRenewalStopsAndResumes() {
        // Builds the billing extra, with cancelAtPeriodEnd set to the given value.
        val sub = { stopped: Boolean ->
            ""","billing":{"subscription":""" +
                """{"period":"MONTHLY","status":"active","cancelAtPeriodEnd":$stopped,"renewsOn":"2030-01-01T00:00:00Z"}}"""
        }
        val app = AppDriver.startSignedIn(extra = sub(false)).account()
        // Each action answers with a full overview, whose subscription state drives the button
        // shown next.
        TestServer.on("POST", "/tv-account/billing/cancel", TestServer.overview(extra = sub(true)))
        TestServer.on("POST", "/tv-account/billing/resume", TestServer.overview(extra = sub(false)))
        app.click(app.text(R.string.card_stop))
        app.waitForText(app.text(R.string.card_resume))
        app.click(app.text(R.string.card_resume))
        app.waitForText(app.text(R.string.card_stop))
        // Exactly these two billing requests were made, in this order; no other billing call
        // happened.
        assertEquals(listOf("POST /tv-account/billing/cancel", "POST /tv-account/billing/resume"),
            TestServer.seen.filter { "/billing/" in it })
    }

    /**
     * Buying an extra device place: the browser opens the checkout URL, a new paid place closes
     * the checkout, and its renewal can be stopped.
     */
    @Test
    fun anExtraPlaceIsBoughtThroughTheBrowserAndItsRenewalStops() {
        // Builds the devices extra: one current device, the given extra places, and an offer at
        // 4.99 EUR.
        val devices = { extra: String ->
            ""","devices":{"max":2,"list":[{"id":"d1","current":true}],"extra":[$extra],""" +
                """"extraOffer":{"available":true,"amountMinor":499,"currency":"EUR"}}"""
        }
        val app = AppDriver.startSignedIn(extra = devices("")).account()
        TestServer.on("POST", "/tv-account/billing/device/checkout", """{"url":"https://pay.example/d/1"}""")
        // The buy button's text embeds the formatted price, so it must be built the same way to be
        // found.
        app.click(app.text(R.string.extra_device_buy, formatPrice(499, "EUR")))
        app.waitForText(app.text(R.string.card_opened))
        // The checkout URL went out as the data of an activity start, that is, to a browser.
        assertEquals("https://pay.example/d/1", shadowOf(context).nextStartedActivity.dataString)

        // The access date stays; a new extra place alone changes the payment mark and closes the checkout.
        val place = """{"id":"x1","paidUntil":"2030-01-01T00:00:00Z","card":{"status":"active"}}"""
        // Only the extra place changes here; the account's paid state stays as it was.
        me(extra = devices(place))
        app.pass(Duration.ofSeconds(4))
        app.waitForText(app.text(R.string.extra_device_title))
        // Once the new place is seen, the device checkout link is cleared.
        assertNull(session(app).deviceBuy.value.link)

        // The cancel path carries the place id x1. The reply adds cancelAtPeriodEnd after the card
        // status, which turns the button into resume.
        TestServer.on("POST", "/tv-account/billing/device/x1/cancel",
            TestServer.overview(extra = devices(place.replace("\"active\"", "\"active\",\"cancelAtPeriodEnd\":true"))))
        app.click(app.text(R.string.card_stop))
        app.waitForText(app.text(R.string.card_resume))
    }

    /**
     * Deleting the account with a wrong password keeps the sign-in; the right one signs out.
     */
    @Test
    fun deletingTheAccountNeedsItsPassword() {
        val app = AppDriver.startSignedIn().account()
        // dispatch records the body before calling the route, so the route can check the password
        // in it.
        TestServer.on("DELETE", "/tv-account/me") {
            if (TestServer.bodies["DELETE /tv-account/me"]!!.contains("\"password\":\"${TestServer.PASSWORD}\"")) TestServer.ok("{}")
            else TestServer.error(401, "INVALID_CREDENTIALS")
        }
        app.click(app.text(R.string.account_delete))
        // The password field is the last text field on screen.
        app.typeLast(0, "wrong")
        app.click(app.text(R.string.account_delete_go))
        app.waitForText(app.text(R.string.err_invalid_credentials))
        // A refused delete leaves the saved token untouched.
        assertEquals(TestServer.TOKEN, TvGraph.get(context).token)

        app.typeLast(0, TestServer.PASSWORD)
        app.click(app.text(R.string.account_delete_go))
        app.waitForText(app.text(R.string.auth_welcome))
        // A successful delete drops the token and returns to the welcome screen.
        assertNull(TvGraph.get(context).token)
    }

    /**
     * The adult PIN is sent only when both entries match, and it can be removed with the password.
     */
    @Test
    fun theAdultPinIsSetOnlyWhenBothEntriesMatchAndCanBeRemoved() {
        val app = AppDriver.startSignedIn().account()
        // Each route also rewrites the overview, so the app's next account read shows the PIN as
        // set or removed.
        TestServer.on("PUT", "/tv-account/adult/pin") { me(extra = ""","adult":{"hasPin":true}"""); TestServer.ok("""{"hasPin":true}""") }
        TestServer.on("DELETE", "/tv-account/adult/pin") { me(); TestServer.ok("{}") }
        app.click(app.text(R.string.adult_enable))
        // The sheet's last three fields, counted from the end: PIN, repeated PIN, password.
        app.typeLast(2, "1234")
        app.typeLast(1, "1235")
        app.typeLast(0, TestServer.PASSWORD)
        app.click(app.text(R.string.adult_save))
        app.waitForText(app.text(R.string.adult_pins_differ))
        // The mismatch is caught before any request goes out.
        assertEquals(0, TestServer.count("PUT /tv-account/adult/pin"))

        // Only the repeat field is corrected; the other two keep their text.
        app.typeLast(1, "1234")
        app.click(app.text(R.string.adult_save))
        app.waitForText(app.text(R.string.adult_on))
        // The exact body fixes both the field names and their order.
        assertEquals("""{"password":"${TestServer.PASSWORD}","pin":"1234"}""", TestServer.bodies["PUT /tv-account/adult/pin"])

        app.click(app.text(R.string.adult_disable))
        app.typeLast(0, TestServer.PASSWORD)
        app.click(app.text(R.string.adult_disable_go))
        app.waitForText(app.text(R.string.adult_off))
        assertEquals(1, TestServer.count("DELETE /tv-account/adult/pin"))
    }

    /**
     * A correct PIN unlocks the adult channels, and leaving the app clears the unlock.
     */
    @Test
    fun theAdultPinUnlocksTheAdultChannelsAndLeavingTheAppLocksThemAgain() {
        val app = AppDriver.startSignedIn(extra = ""","adult":{"hasPin":true}""")
        // Only PIN 2468 yields the token; anything else gets 403 TV_ADULT_PIN_INVALID.
        TestServer.on("POST", "/tv-account/adult/unlock") {
            if (TestServer.bodies["POST /tv-account/adult/unlock"] == """{"pin":"2468"}""") TestServer.ok("""{"token":"adult-key"}""")
            else TestServer.error(403, "TV_ADULT_PIN_INVALID")
        }
        // The adult list is served only to requests whose X-Tv-Adult header carries the unlock
        // token.
        TestServer.on("GET", "/tv/adult/channels") { r ->
            if (r.getHeader("X-Tv-Adult") == "adult-key")
                TestServer.ok("[" + TestServer.channel("xx.a", "Adult Test", extra = ",\"adult\":true") + "]")
            else TestServer.error(403, "TV_ADULT_REQUIRED")
        }
        app.waitForText("Stiri Test")
        app.click(app.text(R.string.adult_chip))
        app.waitForText(app.text(R.string.adult_prompt))
        app.typeLast(0, "2468")
        app.click(app.text(R.string.adult_open))
        app.waitForText("Adult Test")

        val tv = ViewModelProvider(app.activity)[TvViewModel::class.java]
        assertEquals("adult", tv.state.value.category)
        // Pausing and stopping the activity stands for the user leaving the app.
        app.controller.pause().stop()
        // Leaving drops the token and moves away from the adult category.
        assertNull(tv.state.value.adultToken)
        assertFalse(tv.state.value.category == "adult")
        // Back in front, the adult channels stay locked.
        app.controller.start().resume()
        // After returning, the adult channel must disappear from the screen.
        app.waitFor(what = "the adult channels gone") { !app.shows("Adult Test") }
    }
}
