package com.telnelix.tv.domain

/**
 * The video stream's format.
 */
enum class StreamFormat { HLS, DASH, OTHER }
