package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/** DRM requerido por la fuente. */
@Serializable
data class StreamDrm(
    val licenseUrl: String,
    val headers: Map<String, String> = emptyMap(),
)
