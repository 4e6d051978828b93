/*
 * Normalises radio directory fields into RadioStation values, builds the relative search path for
 * the station directory, and removes duplicate stations. radioStationOf trims every field, rejects
 * entries without a usable id, name or http(s) stream URL, and blanks a bad favicon or country
 * instead of rejecting. radioSearchPath URL-encodes the filters and asks for unbroken stations
 * ordered by click count, most popular first.
 */
package com.telnelix.tv.domain

import com.telnelix.tv.data.RadioStation
import java.net.URLEncoder

val RADIO_GENRES = listOf("pop", "rock", "dance", "news", "jazz", "classical", "hiphop", "folk", "manele")

private const val MAX_ID = 64
private const val MAX_NAME = 120
private const val MAX_URL = 2048

private const val MAX_TAGS = 200

private const val MAX_CODEC = 16

private const val MAX_BITRATE = 10_000

private fun isHttpUrl(value: String): Boolean =
    value.startsWith("http://", ignoreCase = true) ||
        value.startsWith("https://", ignoreCase = true)

/** Builds a station from directory fields, trimming and clipping each; null
 *  if the id, name or stream URL is missing or invalid. */
fun radioStationOf(
    id: String?,
    name: String?,
    url: String?,
    favicon: String?,
    country: String?,
    tags: String?,
    codec: String?,
    bitrate: Int?,
): RadioStation? {
    val stationId = (id ?: "").trim()
    val stationName = (name ?: "").trim().take(MAX_NAME)
    val stationUrl = (url ?: "").trim()
    // The id is rejected rather than clipped when too long, unlike the name, which is cut to 120
    // characters.
    if (stationId.isEmpty() || stationId.length > MAX_ID) return null
    if (stationName.isEmpty() || !isHttpUrl(stationUrl) || stationUrl.length > MAX_URL) return null
    val cleanFavicon = (favicon ?: "").trim()
    return RadioStation(
        id = stationId,
        name = stationName,
        url = stationUrl,
        favicon = if (isHttpUrl(cleanFavicon) && cleanFavicon.length <= MAX_URL) cleanFavicon else "",
        country = (country ?: "").trim().uppercase().takeIf { it.length == 2 }.orEmpty(),
        tags = (tags ?: "").trim().take(MAX_TAGS),
        codec = (codec ?: "").trim().take(MAX_CODEC),
        bitrate = (bitrate ?: 0).coerceIn(0, MAX_BITRATE),
    )
}

/** A text name wins over the country: the country is only used when the
 *  name is empty. */
fun radioSearchPath(
    country: String?,
    tag: String?,
    query: String?,
    limit: Int,
): String {
    val parts = mutableListOf<String>()
    val name = (query ?: "").trim()
    when {
        name.isNotEmpty() -> parts.add("name=" + URLEncoder.encode(name, "UTF-8"))
        !country.isNullOrBlank() -> parts.add("countrycode=" + URLEncoder.encode(country, "UTF-8"))
    }
    if (!tag.isNullOrBlank()) parts.add("tag=" + URLEncoder.encode(tag, "UTF-8"))
    parts.add("hidebroken=true")
    parts.add("order=clickcount")
    parts.add("reverse=true")
    parts.add("limit=" + limit)
    // For query "jazz fm", country "RO", tag "jazz" and limit 50, this gives
    // "/json/stations/search?name=jazz+fm&tag=jazz&hidebroken=true&order=clickcount&reverse=true&limit=50".
    // URLEncoder turns the space into '+', and the country is dropped.
    return "/json/stations/search?${parts.joinToString("&")}"
}

/** Drops repeated ids, then repeated names (case-insensitive), keeping the first. */
fun distinctStations(stations: List<RadioStation>): List<RadioStation> =
    stations
        .distinctBy { it.id }
        .distinctBy { it.name.lowercase() }
