/*
 * Drives sign-in from the welcome screen against TestServer. An unentitled account lands on the
 * paywall with its token kept in TvGraph, signing out clears it, and a wrong password shows the
 * credentials error.
 */
package com.telnelix.tv.ui

import com.telnelix.tv.AppDriver
import com.telnelix.tv.R
import com.telnelix.tv.TestServer
import com.telnelix.tv.data.TvGraph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    @Before
    fun setUp() = TestServer.reset()


    /**
     * Types the email into field 0 and the password into field 1, then presses sign in.
     */
    private fun AppDriver.signIn(password: String) {
        waitForText(text(R.string.auth_welcome))
        type(0, TestServer.EMAIL)
        type(1, password)
        click(text(R.string.auth_sign_in))
    }

    // The activity is closed while this test's application still holds its receivers and services.
    @After
    fun tearDown() = AppDriver.closeLast()

    @Test
    fun signingInWithAnUnpaidAccountStopsAtThePaywallAndSignOutReturns() {
        // A NEW account without entitlement; signing in still stores the server's token.
        TestServer.account(state = "NEW", entitled = false)
        val app = AppDriver.start()
        app.signIn(TestServer.PASSWORD)
        app.waitForText(app.text(R.string.pay_title))
        assertEquals(TestServer.TOKEN, TvGraph.get(app.activity).token)

        app.click(app.text(R.string.sign_out))
        app.waitForText(app.text(R.string.auth_welcome))
        // Signing out both returns to the welcome screen and clears the token.
        assertNull(TvGraph.get(app.activity).token)
    }

    @Test
    fun aWrongPasswordShowsTheError() {
        TestServer.account()
        val app = AppDriver.start()
        app.signIn("wrong")
        app.waitForText(app.text(R.string.err_invalid_credentials))
    }
}
