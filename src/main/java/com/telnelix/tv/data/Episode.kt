/*
 * Serializable episode record; only season, number and stream are required, the rest default to
 * null.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Episode(
    val season: Int,
    val number: Int,
    val title: String? = null,
    val stream: Stream,
    val subtitle: String? = null,
    val skipIntro: SkipIntro? = null,
)
