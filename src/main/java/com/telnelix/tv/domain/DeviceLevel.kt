package com.telnelix.tv.domain

import kotlin.math.roundToInt

/**
 * A device media stream's volume, as the OS gives it to us.
 *
 * Volume is a step index, not a continuum, so every function here maps to the
 * 0..1 slider we draw and back.
 */
data class DeviceLevel(val index: Int, val min: Int, val max: Int, val isMuted: Boolean) {

    /** Muted, or at the bottom of the range. */
    val isSilent: Boolean get() = isMuted || index <= min

    /** Where the thumb sits, 0..1. A stream with one step is fully open. */
    val fraction: Float
        get() = if (max > min) ((index - min).toFloat() / (max - min)).coerceIn(0f, 1f) else 1f

    /** The step a thumb dropped at [fraction] asks for. Rounds to the nearest step, clamps to the range. */
    fun stepAt(fraction: Float): Int =
        min + (fraction.coerceIn(0f, 1f) * (max - min)).roundToInt()

    /** The step [steps] from here, clamped. */
    fun stepBy(steps: Int): Int = (index + steps).coerceIn(min, max)

    /** The step [steps] from the one at [fraction], clamped. */
    fun stepFrom(fraction: Float, steps: Int): Int = (stepAt(fraction) + steps).coerceIn(min, max)

    /**
     * The step that reads as audible: a stream at the bottom of its range
     * rests at half its range instead.
     */
    val audibleStep: Int get() = if (index <= min) stepAt(0.5f) else index
}
