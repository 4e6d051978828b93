/*
 * Pins the pure rules behind the account screens against fixed inputs. It covers how server and
 * network failures map to sign-in and card-payment errors, which PINs pass, which card plans show
 * and what a year saves, when a card subscription needs attention, the QR matrix for a link, price
 * and date text, and how a device level converts between steps and slider fractions. Each test
 * calls top-level functions or DeviceLevel members directly, with no server or Android runtime.
 */
package com.telnelix.tv.account

import com.google.zxing.qrcode.decoder.Decoder
import com.telnelix.tv.data.ApiException
import com.telnelix.tv.data.Billing
import com.telnelix.tv.data.CardOffer
import com.telnelix.tv.data.CardPlan
import com.telnelix.tv.data.CardSubscription
import com.telnelix.tv.domain.DeviceLevel
import com.telnelix.tv.domain.cardPlans
import com.telnelix.tv.domain.isCardTrouble
import com.telnelix.tv.domain.isValidPin
import com.telnelix.tv.domain.pinInput
import com.telnelix.tv.domain.qrModules
import com.telnelix.tv.domain.yearlySaving
import com.telnelix.tv.ui.AuthError
import com.telnelix.tv.ui.CardPayError
import com.telnelix.tv.ui.authErrorOf
import com.telnelix.tv.ui.cardPayErrorOf
import com.telnelix.tv.ui.formatDate
import com.telnelix.tv.ui.formatPrice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.util.Locale

/** The rules under sign-in, payment, devices and the adult PIN. */
class AccountRulesTest {
    @Test
    fun authErrorsCheckKnownCodesBeforeTheStatusAndApiErrorsBeforeTheNetwork() {
        assertEquals(AuthError.INVALID_CREDENTIALS, authErrorOf(ApiException(401, "INVALID_CREDENTIALS", "")))
        assertEquals(AuthError.EMAIL_TAKEN, authErrorOf(ApiException(400, "TV_EMAIL_TAKEN", "")))
        assertEquals(AuthError.RATE_LIMITED, authErrorOf(ApiException(400, "RATE_LIMITED", "")))
        // A 400 whose code matches none of the known ones falls to INVALID_INPUT, so codes are
        // looked at before the status.
        assertEquals(AuthError.INVALID_INPUT, authErrorOf(ApiException(400, "WHATEVER", "")))
        // An ApiException is an IOException too, yet a server's answer is no network failure.
        assertEquals(AuthError.UNKNOWN, authErrorOf(ApiException(500, "HTTP_500", "")))
        // Only an IOException that is not an ApiException counts as NETWORK; anything else, like
        // IllegalStateException, ends as UNKNOWN.
        assertEquals(AuthError.NETWORK, authErrorOf(IOException("down")))
        assertEquals(AuthError.UNKNOWN, authErrorOf(IllegalStateException()))
    }

    @Test
    fun cardPayErrorsTellOnlyARunningSubscriptionApart() {
        assertEquals(CardPayError.ALREADY_RUNNING, cardPayErrorOf(ApiException(409, "BILLING_ALREADY_SUBSCRIBED", "")))
        // A sign-in code such as TV_EMAIL_TAKEN has no meaning for payment and becomes UNKNOWN.
        assertEquals(CardPayError.UNKNOWN, cardPayErrorOf(ApiException(400, "TV_EMAIL_TAKEN", "")))
        assertEquals(CardPayError.NETWORK, cardPayErrorOf(IOException("down")))
        assertEquals(CardPayError.UNKNOWN, cardPayErrorOf(IllegalStateException()))
    }

    @Test
    fun aPinHasFourToEightDigitsAndTheFieldKeepsOnlyThat() {
        assertTrue(isValidPin("1234"))
        assertTrue(isValidPin("12345678"))
        assertFalse(isValidPin("123"))
        // Nine digits fail, and so does a leading space: the string is not trimmed before the
        // check.
        assertFalse(isValidPin("123456789"))
        assertFalse(isValidPin("12a4"))
        assertFalse(isValidPin(" 1234"))
        // pinInput drops every non-digit and cuts to eight: "1a2-3 456789" keeps 123456789 and
        // loses the final 9.
        assertEquals("12345678", pinInput("1a2-3 456789"))
        assertEquals("", pinInput("abc"))
    }

    @Test
    fun cardPlansNeedAnAvailableOfferAndTheYearlySavingOneCurrency() {
        val month = CardPlan("MONTHLY", 999, "EUR")
        val year = CardPlan("YEARLY", 9999, "EUR")
        assertEquals(emptyList<CardPlan>(), cardPlans(Billing(CardOffer(available = false, plans = listOf(month)))))
        assertEquals(listOf(month, year), cardPlans(Billing(CardOffer(available = true, plans = listOf(month, year)))))
        // The saving is twelve months minus the year, in minor units: 12 × 999 = 11988, less 9999
        // gives 1989, whatever order the plans come in.
        assertEquals(1989, yearlySaving(listOf(year, month)))
        assertEquals(0, yearlySaving(listOf(month, year.copy(currency = "GBP"))))
        // 12 × 999 = 11988 is below 12000, so a year dearer than twelve months gives 0, not a
        // negative saving; a second currency or a missing monthly plan also gives 0.
        assertEquals(0, yearlySaving(listOf(month, year.copy(amountMinor = 12_000))))
        assertEquals(0, yearlySaving(listOf(year)))
    }

    @Test
    fun onlyAnActiveOrTrialingCardIsOutOfTrouble() {
        // Having no subscription at all counts as no trouble, while an empty status does count.
        assertFalse(isCardTrouble(null))
        assertFalse(isCardTrouble(CardSubscription(status = "active")))
        assertFalse(isCardTrouble(CardSubscription(status = "trialing")))
        assertTrue(isCardTrouble(CardSubscription(status = "past_due")))
        assertTrue(isCardTrouble(CardSubscription(status = "")))
    }

    @Test
    fun theQrModulesReadBackAsTheLinkInsideAOneModuleMargin() {
        val link = "https://pay.example/s/Ab12"
        val modules = qrModules(link)
        val n = modules.size
        assertTrue(modules.all { it.size == n })
        // The matrix is square and its outer ring is all light, forming a margin one module wide.
        assertTrue((0 until n).all { !modules[0][it] && !modules[n - 1][it] && !modules[it][0] && !modules[it][n - 1] })
        // The margin is cut off before decoding, so the decoder gets only the code's own modules.
        val code = Array(n - 2) { y -> BooleanArray(n - 2) { x -> modules[y + 1][x + 1] } }
        assertEquals(link, Decoder().decode(code).text)
    }

    @Test
    fun pricesAndDatesAreShownTheirWayAndABadDateAsGiven() {
        val saved = Locale.getDefault()
        // Formatting follows the default locale, so it is pinned to US for fixed strings and
        // restored in finally so later tests see their own.
        Locale.setDefault(Locale.US)
        try {
            assertEquals("24.99 €", formatPrice(2499, "eur"))
            assertEquals("£5.00", formatPrice(500, "GBP"))
            // Lowercase currency codes are accepted, and a negative amount keeps its sign.
            assertEquals("-0.50 usd", formatPrice(-50, "usd"))
            // Text that does not parse comes back unchanged, and a date with no time part is shown
            // as given.
            assertEquals("not a date", formatDate("not a date"))
            assertEquals("2030-01-15", formatDate("2030-01-15"))
            val shown = formatDate("2030-01-15T12:00:00Z")
            // Only the year is checked for a timestamp, since the test fixes no time zone and the
            // rest of its shown form may vary with it.
            assertNotEquals("2030-01-15T12:00:00Z", shown)
            assertTrue(shown, shown.contains("2030"))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun aDeviceLevelMapsStepsToTheSliderAndBackWithinItsRange() {
        val level = DeviceLevel(index = 5, min = 0, max = 15, isMuted = false)
        // fraction is (index − min) / (max − min): 5 / 15 = 1/3.
        assertEquals(1f / 3, level.fraction, 1e-6f)
        // stepAt scales the fraction back and rounds: 0.5 × 15 = 7.5 gives 8, and 2f lies past the
        // end so it clamps to 15.
        assertEquals(8, level.stepAt(0.5f))
        assertEquals(15, level.stepAt(2f))
        // Steps are clamped into min..max: 5 − 9 = −4 becomes 0.
        assertEquals(0, level.stepBy(-9))
        assertEquals(15, level.stepFrom(0.9f, 5))
        assertEquals(5, level.audibleStep)
        // At step 0 the audible step is 8, the step stepAt(0.5f) gives, rather than 0; a level is
        // silent at step 0 or when muted.
        assertEquals(8, level.copy(index = 0).audibleStep)
        assertTrue(level.copy(index = 0).isSilent)
        assertTrue(level.copy(isMuted = true).isSilent)
        // When min equals max there is no span to divide by, and the fraction is 1.
        assertEquals(1f, DeviceLevel(3, 3, 3, false).fraction)
    }
}
