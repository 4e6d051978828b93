package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * A station of the radio directory (see radioStationOf); favourites keep the whole object.
 */
@Serializable
data class RadioStation(
    val id: String,
    val name: String,
    val url: String,
    val favicon: String = "",
    val country: String = "",
    val tags: String = "",
    val codec: String = "",
    val bitrate: Int = 0,
)
