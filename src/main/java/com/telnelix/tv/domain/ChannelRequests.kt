package com.telnelix.tv.domain

import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.ChannelRequest
import com.telnelix.tv.data.DormantChannel
import java.text.Normalizer

/** Fewer characters than this is not a channel, it is a mistake. */
const val MIN_ASK_LENGTH = 3

/** The state behind a request's title. Unknown values read as open. */
fun statusOf(request: ChannelRequest): RequestStatus =
    RequestStatus.entries.firstOrNull { it.name == request.status } ?: RequestStatus.OPEN

/**
 * The key text is compared by: lowercased, stripped of accents, and reduced
 * to letters and digits. "BBC News" and "bbc  news" meet here.
 */
fun searchKey(text: String): String =
    text.lowercase()
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace(Regex("\\p{Mn}+"), "")
        .replace(Regex("[^a-z0-9]+"), "")

/**
 * The entry a channel's ask button is showing, if any.
 *
 * A request that names a channel matches by its id, ignoring case. A request
 * with no channel has only its words, and matches only by the same search key.
 */
fun requestFor(
    requests: List<ChannelRequest>,
    channelId: String?,
    query: String,
): ChannelRequest? {
    if (channelId != null) {
        // A request without a channel never matches here, because a null id does not equal a
        // non-null one.
        return requests.firstOrNull { it.channelId.equals(channelId, ignoreCase = true) }
    }
    val key = searchKey(query)
    // A query with no letters or digits matches nothing. Otherwise it would match every request
    // whose own key is empty.
    if (key.isEmpty()) return null
    return requests.firstOrNull { it.channelId == null && searchKey(it.query) == key }
}

/**
 * Whether the search box should offer to ask for what was typed.
 *
 * Less than [MIN_ASK_LENGTH] letters is not yet a channel. And a channel whose
 * name already has the same search key, playing or dormant, is not offered.
 */
fun shouldOfferQuery(
    query: String,
    playing: List<Channel>,
    dormant: List<DormantChannel>,
): Boolean {
    val key = searchKey(query)
    // The length is counted after normalising, so "a b" counts as 2 and is not offered.
    if (key.length < MIN_ASK_LENGTH) return false
    if (playing.any { searchKey(it.name) == key }) return false
    if (dormant.any { searchKey(it.name) == key }) return false
    return true
}
