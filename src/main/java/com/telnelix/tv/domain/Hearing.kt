package com.telnelix.tv.domain

/** What was heard over the interval: seconds listened and the loudest instant. */
data class Hearing(val seconds: Double, val loudest: Double) {
    /** Heard for at least 20 seconds and nothing louder than 0.0001. */
    fun isSilent() = seconds >= SILENT_AFTER_S && loudest < SILENT_LEVEL
}
