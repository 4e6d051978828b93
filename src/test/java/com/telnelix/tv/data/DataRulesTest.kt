/*
 * Checks the favourites and channel-request rules on plain data. Favourite lists keep the newest
 * first and stay within their caps. A request is found for a channel by id or by normalised words.
 * A search query is offered as a new request only when no known channel name matches it.
 */
package com.telnelix.tv.data

import com.telnelix.tv.domain.MAX_FAVORITE_CHANNELS
import com.telnelix.tv.domain.MAX_FAVORITE_STATIONS
import com.telnelix.tv.domain.RequestStatus
import com.telnelix.tv.domain.requestFor
import com.telnelix.tv.domain.shouldOfferQuery
import com.telnelix.tv.domain.statusOf
import com.telnelix.tv.domain.toggleChannel
import com.telnelix.tv.domain.toggleStation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DataRulesTest {
    @Test
    fun favouritesToggleNewestFirstAndDropTheOldestPastTheCap() {
        // Channels are filled c1..cMAX, so the last entry is the oldest and is the one dropped
        // when "new" goes in front.
        val full = Favorites(channels = (1..MAX_FAVORITE_CHANNELS).map { "c$it" })
        val added = full.toggleChannel("new")
        assertEquals(MAX_FAVORITE_CHANNELS, added.channels.size)
        assertEquals("new", added.channels.first())
        assertFalse("c$MAX_FAVORITE_CHANNELS" in added.channels)
        // Toggling an id already in the list removes it and leaves the others in their order.
        assertEquals(full.channels - "c7", full.toggleChannel("c7").channels)

        fun st(id: String, name: String = id) = RadioStation(id, name, "https://radio.test/$id")
        val stations = Favorites(stations = (1..MAX_FAVORITE_STATIONS).map { st("s$it") })
        val withNew = stations.toggleStation(st("new"))
        assertEquals(listOf("new", "s1"), withNew.stations.take(2).map { it.id })
        assertEquals(MAX_FAVORITE_STATIONS, withNew.stations.size)
        // A station is matched by id, whatever its other fields say now.
        assertFalse(stations.toggleStation(st("s3", "Renamed")).stations.any { it.id == "s3" })
    }

    @Test
    fun channelRequestsMatchByIdOrSearchKeyAndAreOfferedOnlyForUnknownNames() {
        assertEquals(RequestStatus.FOUND, statusOf(ChannelRequest("r", "q", status = "FOUND")))
        // A status the enum does not know reads as OPEN.
        assertEquals(RequestStatus.OPEN, statusOf(ChannelRequest("r", "q", status = "SOMETHING_NEW")))

        val byId = ChannelRequest("r1", "Stiri", channelId = "ro.stiri")
        val byWords = ChannelRequest("r2", "Știri  Sport!")
        val blank = ChannelRequest("r3", "--")
        val all = listOf(byId, byWords, blank)
        // The id match ignores case, and the name passed along with it is not looked at.
        assertEquals(byId, requestFor(all, "RO.STIRI", "anything"))
        assertNull("a channel never matches a request without one", requestFor(listOf(byWords), "stirisport", "Stiri Sport"))
        // Words match once case, diacritics, repeated spaces and punctuation are folded: "Știri
        // Sport!" equals "stiri sport".
        assertEquals(byWords, requestFor(all, null, "stiri sport"))
        assertNull("words never match a request that names a channel", requestFor(listOf(byId), null, "Stiri"))
        assertNull("no letters, no match", requestFor(all, null, "!!"))

        val playing = listOf(Channel("ro.a", "Antena 1", "RO"))
        val dormant = listOf(DormantChannel("ro.d", "Digi Sport", "RO"))
        // Even with no channels known, "a b" is not offered; "antena-1" and "DIGI sport" are not
        // offered because they fold to the names of a playing and a dormant channel.
        assertFalse(shouldOfferQuery("a b", emptyList(), emptyList()))
        assertTrue(shouldOfferQuery("abc", playing, dormant))
        assertFalse(shouldOfferQuery("antena-1", playing, dormant))
        assertFalse(shouldOfferQuery("DIGI sport", playing, dormant))
    }
}
