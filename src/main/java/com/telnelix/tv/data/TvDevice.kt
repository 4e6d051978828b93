/*
 * Serializable record describing one device entry, with its names and timestamps kept as plain
 * strings.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * Only id must be supplied; missing fields take these defaults.
 */
@Serializable
data class TvDevice(
    val id: String,
    val kind: String? = null,
    val name: String? = null,
    val signedInAt: String = "",
    val lastUsedAt: String = "",
    val allowed: Boolean = true,
    val current: Boolean = false,
)
