package com.telnelix.tv.domain

/**
 * The subtitle shift in seconds, and the height of the peak it was found by.
 */
data class SubtitleShift(val shift: Double, val peak: Double)
