package com.telnelix.tv.domain

/**
 * Сдвиг субтитров в секундах и высота пика, по которому он найден.
 */
data class SubtitleShift(val shift: Double, val peak: Double)
