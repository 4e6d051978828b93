package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * The latest release; the APK is at downloadPath on the release host, size bytes long.
 */
@Serializable
data class AppRelease(
    val available: Boolean = false,
    val versionCode: Int = 0,
    val versionName: String = "",
    val downloadPath: String = "",
    val size: Long = 0,
    val notes: String = "",
)
