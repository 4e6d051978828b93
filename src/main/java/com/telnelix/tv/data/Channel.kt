/*
 * Holds one catalog entry as an immutable, serializable record that can carry its streams,
 * episodes and season pages.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only id, name and country must be present; any other absent key takes its
 * default, such as an empty list, an empty logo, null or false.
 */
@Serializable
data class Channel(
    val id: String,
    val name: String,
    val country: String,
    val categories: List<String> = emptyList(),
    val logo: String = "",
    val logoV: String? = null,
    val heroV: String? = null,
    val year: Int? = null,
    val duration: Int? = null,
    val age: String? = null,
    val streams: List<Stream> = emptyList(),
    val adult: Boolean = false,
    val subtitle: String? = null,
    val description: String? = null,
    val episodes: List<Episode> = emptyList(),
    val episodeOf: String? = null,
    val seriesName: String? = null,
    val skipIntro: SkipIntro? = null,
    val seasonPages: List<SeasonPage> = emptyList()
)
