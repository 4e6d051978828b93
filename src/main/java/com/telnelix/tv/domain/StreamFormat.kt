package com.telnelix.tv.domain

/**
 * Формат видеопотока.
 */
enum class StreamFormat { HLS, DASH, OTHER }
