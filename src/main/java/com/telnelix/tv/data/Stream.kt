package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * A playable video stream. Only url must be present when decoding; every other property has a
 * default, so serialized input may leave it out.
 */
@Serializable
data class Stream(
    /**
     *  - The URL of the video (required field)
     */
    val url: String,
    /**
     *  - A string description of the stream quality
     */
    val quality: String? = null,
    /**
     *  - A URL to use as the referrer of the request
     */
    val referrer: String? = null,
    /**
     *  - A `User-Agent` header for the request
     */
    val userAgent: String? = null,
    /**
     *  - DRM data of the stream
     */
    val drm: StreamDrm? = null,
    /**
     *  - Whether the URL is an embed video link
     */
    val embed: Boolean = false,
    /**
     *  - A more specific stream name
     */
    val name: String? = null,
    /**
     *  - A logo URL for the stream
     */
    val logo: String? = null,
)
