package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * A season that is not fetched yet: its number and the page that lists its episodes.
 */
@Serializable
data class SeasonPage(val season: Int, val url: String)
