package com.telnelix.tv.domain

import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.DEFAULT_HERO_SECONDS
import com.telnelix.tv.data.MovieProvider

/**
 * Movie carousels for the Movies screen. The view counts as empty when it has no rows.
 */
data class MoviesView(
    val hero: Channel?,
    val rows: List<MovieRowView>,
    /** Flat list of titles, independent of the rows. */
    val titles: List<Channel> = emptyList(),
    /** Provider chips for the Movies hub. */
    val providers: List<MovieProvider> = emptyList(),
    /** Spotlight pool; defaults to the single hero when there is one. */
    val heroes: List<Channel> = listOfNotNull(hero),
    /** Seconds between spotlight changes. */
    val heroIntervalSeconds: Int = DEFAULT_HERO_SECONDS
) {
    /**
     * Only rows decide emptiness, so a view with a hero, titles or providers but no rows still
     * counts as empty.
     */
    val isEmpty: Boolean get() = rows.isEmpty()
}
