package com.telnelix.tv.domain

import com.telnelix.tv.data.Favorites
import com.telnelix.tv.data.RadioStation
import java.text.Normalizer

/**
 * New ids go to the front, so take() drops the oldest favourites once the cap is reached.
 */
const val MAX_FAVORITE_CHANNELS = 500
const val MAX_FAVORITE_STATIONS = 200

/** Flips a channel id; newest first, capped. */
fun Favorites.toggleChannel(id: String) =
    if (id in channels) copy(channels = channels - id)
    else copy(channels = (listOf(id) + channels).take(MAX_FAVORITE_CHANNELS))

/** Flips a station by id; newest first, capped. */
fun Favorites.toggleStation(station: RadioStation) =
    if (hasStation(station.id)) copy(stations = stations.filter { it.id != station.id })
    else copy(stations = (listOf(station) + stations).take(MAX_FAVORITE_STATIONS))

fun Favorites.hasStation(id: String) = stations.any { it.id == id }

/** Accent- and case-blind: "cafe" finds "Café" on either side of the pair. */
private fun folded(value: String) =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(MARKS, "")
        .lowercase()

/**
 * NFD splits "é" into "e" plus a combining accent. This removes such nonspacing marks.
 */
private val MARKS = Regex("\\p{Mn}+")

/**
 * Name matching with diacritics and case folded on both sides; a blank query
 * matches every name.
 */
fun nameMatches(name: String, query: String): Boolean {
    // A whitespace-only query trims to empty and matches every name.
    val needle = folded(query.trim())
    if (needle.isEmpty()) return true
    return folded(name).contains(needle)
}
