/*
 * Plain JUnit tests, with no Robolectric, over the pure rules behind the home screen: country
 * choice, wrap-around zapping, the visible list derived from TvUiState, the mapping of adult
 * errors, and the search view with its highlighted match.
 */
package com.telnelix.tv.home

import com.telnelix.tv.data.ApiException
import com.telnelix.tv.data.Channel
import com.telnelix.tv.domain.SearchView
import com.telnelix.tv.domain.chooseCountry
import com.telnelix.tv.domain.matchRange
import com.telnelix.tv.domain.neighbourIndex
import com.telnelix.tv.domain.searchViewOf
import com.telnelix.tv.ui.AdultError
import com.telnelix.tv.ui.TvUiState
import com.telnelix.tv.ui.adultErrorOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.IOException

/** The rules the home's jobs rest on. */
class HomeRulesTest {
    private fun ch(id: String, name: String, vararg cats: String) = Channel(id, name, "RO", cats.toList())

    @Test
    fun chooseCountryTakesRememberedThenDevicesThenFirst() {
        // The remembered country wins if it is offered, then the device's, then the first offered;
        // no countries gives null.
        assertEquals("FR", chooseCountry("FR", "RO", listOf("RO", "FR")))
        assertEquals("RO", chooseCountry("DE", "RO", listOf("FR", "RO")))
        assertEquals("FR", chooseCountry(null, "US", listOf("FR", "RO")))
        assertNull(chooseCountry("FR", "RO", emptyList()))
    }

    @Test
    fun neighbourIndexWrapsAtBothEndsAndIsNullWhenNotFound() {
        // Arguments are size, index and step: 2 + 1 in a list of 3 wraps to 0, and 0 − 1 wraps to
        // 2. A missing index or an empty list gives null.
        assertEquals(0, neighbourIndex(3, 2, 1))
        assertEquals(2, neighbourIndex(3, 0, -1))
        assertEquals(2, neighbourIndex(3, 1, 1))
        assertNull(neighbourIndex(3, -1, 1))
        assertNull(neighbourIndex(0, 0, 1))
    }

    @Test
    fun visibleFollowsTheCategoryAndTheSearch() {
        val news = ch("n", "News One", "news")
        val sport = ch("s", "Sport One", "sports")
        val base = TvUiState(channels = listOf(news, sport), known = mapOf("n" to news, "s" to sport))
        assertEquals(listOf(news, sport), base.visible)
        // A category keeps only the channels that list it.
        assertEquals(listOf(sport), base.copy(category = "sports").visible)
        // Favourites keep their own order, drop ids not known yet and filter by name locally.
        val fav = base.copy(category = "fav", favoriteIds = listOf("s", "gone", "n"))
        assertEquals(listOf(sport, news), fav.visible)
        assertEquals(listOf(news), fav.copy(query = "news").visible)
        // Adult shows only the adult list, filtered by name.
        val x = ch("x", "Xtra", "adult")
        assertEquals(listOf(x), base.copy(category = "adult", adultChannels = listOf(x)).visible)
        assertEquals(emptyList<Channel>(), base.copy(category = "adult", adultChannels = listOf(x), query = "zz").visible)
        // Search results replace the grid and the category still applies.
        val hit = ch("h", "Hit News", "news")
        assertEquals(listOf(hit), base.copy(searchResults = listOf(hit, sport), category = "news").visible)
    }

    @Test
    fun adultErrorsMapCodesBeforeStatus() {
        assertEquals(AdultError.WRONG_PIN, adultErrorOf(ApiException(400, "TV_ADULT_PIN_INVALID", "")))
        assertEquals(AdultError.LOCKED, adultErrorOf(ApiException(400, "TV_ADULT_LOCKED", "")))
        assertEquals(AdultError.INVALID_PIN, adultErrorOf(ApiException(400, "BAD", "")))
        assertEquals(AdultError.NETWORK, adultErrorOf(IOException()))
        assertEquals(AdultError.UNKNOWN, adultErrorOf(IllegalStateException()))
    }

    @Test
    fun searchViewAndMatchRange() {
        // With nothing typed the view is recommended, and any results give results. With none, the
        // view is nothing found when the typed text equals the searched text, and still searching
        // while they differ.
        assertEquals(SearchView.RECOMMENDED, searchViewOf("", "", 3))
        assertEquals(SearchView.RESULTS, searchViewOf("ab", "a", 1))
        assertEquals(SearchView.NOTHING, searchViewOf("ab", "ab", 0))
        assertEquals(SearchView.SEARCHING, searchViewOf("ab", "a", 0))
        // Symbols in the name are skipped; word starts win; accents fold; a differing letter fails.
        assertEquals(1..3, matchRange("+ATV", "atv"))
        assertEquals(4..5, matchRange("One News", "ne"))
        assertEquals(0..4, matchRange("Știri", "stiri"))
        assertEquals(1..3, matchRange("Ab-cd", "bc"))
        assertNull(matchRange("News", "!?"))
        assertNull(matchRange("News", "nx"))
    }
}
