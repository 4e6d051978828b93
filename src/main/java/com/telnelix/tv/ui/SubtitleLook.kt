package com.telnelix.tv.ui

data class SubtitleLook(
    val isOn: Boolean = true,      // subtitles visible at all
    val size: Int = SIZE_NORMAL,
    val color: Int = 0,
    val font: Int = 0,
    val isBold: Boolean = true,
    val edge: Int = EDGE_OUTLINE,
    val lift: Int = 0,
    val delayMs: Int = 0,          // manual offset, added on top of the auto shift
    /** Auto-sync: when on, the measured [autoMs] shift is applied. */
    val isAuto: Boolean = true,
    val autoMs: Int = 0,
) {
    // The automatic shift counts only while auto-sync is on.
    val activeAutoMs: Int get() = if (isAuto) autoMs else 0

    /**
     * Manual delay always counts: autoMs 120 with delayMs -40 gives 80, or -40 once auto-sync is
     * off.
     */
    val totalMs: Int get() = activeAutoMs + delayMs
}
