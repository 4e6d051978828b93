package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/** DRM that the source requires. */
@Serializable
data class StreamDrm(
    val licenseUrl: String,
    val headers: Map<String, String> = emptyMap(),
)
