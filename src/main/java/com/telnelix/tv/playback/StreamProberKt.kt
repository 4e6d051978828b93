@file:JvmName("StreamProberKt")

package com.telnelix.tv.playback

/**
 * Sent whenever a stream or page has no user agent of its own.
 */
const val DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android) TelneLixTV/1.0"
