/*
 * Serializable favorites holding channel ids and radio stations; absent fields decode as empty
 * lists.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Favorites(
    val channels: List<String> = emptyList(),
    val stations: List<RadioStation> = emptyList()
)
