package com.telnelix.tv.domain

/** Decides what leaving the guide means for the channel that was on behind it. */
fun leaveAction(isTv: Boolean, canPip: Boolean, hasNativeStream: Boolean): LeaveAction = when {
    // On TV, leaving does nothing.
    isTv -> LeaveAction.NOTHING
    // Checked before the native stream, so a device that can show picture-in-picture enters it
    // rather than keeping only the audio.
    canPip -> LeaveAction.ENTER_PIP
    hasNativeStream -> LeaveAction.KEEP_AUDIO
    else -> LeaveAction.NOTHING
}

/**
 * A wider picture, or one taller than the inverse of this, is clamped to this ratio.
 */
private const val PIP_MAX_RATIO = 2.39f

/**
 * Scales the clamped ratio into whole numbers for the returned pair.
 */
private const val PIP_RATIO_SCALE = 100

/**
 * The shape of the picture-in-picture window for a channel's own picture.
 *
 * The ratio is held within 2.39:1 either way; an unknown size reads as 16:9.
 */
fun pipAspect(width: Int, height: Int): Pair<Int, Int> {
    if (width <= 0 || height <= 0) return 16 to 9
    val ratio = width.toFloat() / height
    if (ratio > PIP_MAX_RATIO) return (PIP_MAX_RATIO * PIP_RATIO_SCALE).toInt() to PIP_RATIO_SCALE
    if (ratio < 1f / PIP_MAX_RATIO) return PIP_RATIO_SCALE to (PIP_MAX_RATIO * PIP_RATIO_SCALE).toInt()
    // Reduces to lowest terms, for example 1920x1080 has divisor 120 and gives 16 to 9.
    val divisor = greatestCommonDivisor(width, height)
    return (width / divisor) to (height / divisor)
}

private fun greatestCommonDivisor(a: Int, b: Int): Int {
    var x = a
    var y = b
    while (y != 0) {
        val t = x % y
        x = y
        y = t
    }
    return x
}

/** How long after leaving picture-in-picture a stop still counts as coming from it. */
const val PIP_LEFT_GRACE_MS = 1_500L

/**
 * Whether the picture-in-picture window is showing or left a moment ago.
 */
fun wasInPip(isInPip: Boolean, leftAtMs: Long?, nowMs: Long): Boolean =
    isInPip || (leftAtMs != null && nowMs - leftAtMs in 0..PIP_LEFT_GRACE_MS)

/**
 * Whether stopping should end the playback.
 *
 * Only when the viewer was watching it in the window, the audio is not being
 * kept, and the screen is still on.
 */
fun endsPlaybackOnStop(
    wasInPip: Boolean,
    keepsAudio: Boolean,
    isScreenOn: Boolean,
): Boolean = wasInPip && !keepsAudio && isScreenOn
