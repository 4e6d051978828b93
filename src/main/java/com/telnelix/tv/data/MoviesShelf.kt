/*
 * Holds a movies screen's titles, rows, providers and hero entries as one value.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input with absent keys still decodes.
 */
@Serializable
data class MoviesShelf(
    val titles: List<Channel> = emptyList(),
    val rows: List<MovieRow> = emptyList(),
    val hero: String? = null,
    val providers: List<MovieProvider> = emptyList(),
    val heroes: List<String> = emptyList(),
    val heroIntervalSeconds: Int = DEFAULT_HERO_SECONDS,
)
