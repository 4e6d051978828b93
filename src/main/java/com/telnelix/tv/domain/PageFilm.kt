package com.telnelix.tv.domain

/**
 * Parses the page-player bridge reply for a watched timestamp.
 * Form `time:<position>:<duration>:<paused>:<ended>` — malformed input, non-finite numbers
 * and a non-positive duration mean "no time to report", never a crash.
 */
fun parsePageTime(text: String): PageTime? {
    val parts = text.split(':')
    if (parts.size != 5 || parts[0] != "time") return null
    val position = parts[1].toDoubleOrNull() ?: return null
    val duration = parts[2].toDoubleOrNull() ?: return null
    if (position.isNaN() || position.isInfinite() || duration.isNaN() || duration.isInfinite()) return null
    if (duration <= 0.0) return null
    return PageTime(position, duration, parts[3] == "1", parts[4] == "1")
}

/** Progress fraction, or null when there is nothing worth recording yet. */
fun watchedFraction(position: Long, length: Long): Float? {
    if (position <= 0L || length <= 0L) return null
    // Clamped so a position past the end records as 1, e.g. 130 of 120 gives 1.0, not 1.08.
    return (position.toFloat() / length).coerceAtMost(1f)
}
