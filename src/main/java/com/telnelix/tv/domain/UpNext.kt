package com.telnelix.tv.domain

/**
 * seconds is null until COUNTDOWN_S or less remain.
 */
data class UpNext(val remaining: Double, val seconds: Int?, val isDue: Boolean)
