package com.telnelix.tv.domain

import kotlin.math.abs
import kotlin.math.sign

/** Three equal columns; a width of zero or less counts as the middle. */
fun tapZone(x: Float, width: Float): TapZone = when {
    // Guards against dividing by zero, which would make the share NaN or infinite.
    width <= 0f -> TapZone.MIDDLE
    else -> {
        val share = x / width
        when {
            share < SIDE_SHARE -> TapZone.LEFT
            // A tap exactly at two thirds of the width counts as RIGHT.
            share >= 1 - SIDE_SHARE -> TapZone.RIGHT
            else -> TapZone.MIDDLE
        }
    }
}

private const val CHAIN_MS = 800L

/**
 * Taps on the same side within the chain window stack; the other side (or the
 * window closing) starts over.
 */
fun windSteps(running: Int, zone: TapZone, sinceMs: Long, step: Int): WindRun? {
    if (zone == TapZone.MIDDLE) return null
    val direction = if (zone == TapZone.RIGHT) 1 else -1
    // With running 10 and step 10, a right tap within 800 ms gives 20. A left tap gives -10. A
    // running of 0 has sign 0, so it always starts over.
    val steps = if (sinceMs <= CHAIN_MS && running.sign == direction) running + direction * step
    else direction * step
    val magnitude = abs(steps)
    return WindRun(steps, if (steps > 0) "+$magnitude" else "$MINUS$magnitude")
}

/** The typographic minus sign. */
private const val MINUS = "\u2212"
private const val SIDE_SHARE = 1 / 3f
