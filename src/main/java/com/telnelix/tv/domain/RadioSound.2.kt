package com.telnelix.tv.domain

import kotlin.math.roundToInt

/** Center frequencies of the five EQ bands, in Hz. */
val EQ_BANDS_HZ = listOf(60, 230, 910, 3_600, 14_000)

/** A cut or boost in whole dB, each on its own step. */
const val EQ_STEP_DB = 1

/**
 * Saved gains are clamped to ±12 dB when parsed.
 */
const val EQ_MAX_DB = 12

private const val UNMUTED_VOLUME = 0.5f

const val VOLUME_STEP = 0.05f

/** Every band at 0 dB. */
private val FLAT = List(EQ_BANDS_HZ.size) { 0 }

/** A failure reads as off air even while playing; buffering only counts when
 *  not playing. */
fun airStateOf(isPlaying: Boolean, isBuffering: Boolean, hasFailed: Boolean) =
    when {
        // Checked first, so a failure wins over playing and buffering.
        hasFailed -> AirState.OFF_AIR
        isPlaying -> AirState.ON_AIR
        isBuffering -> AirState.TUNING
        else -> AirState.PAUSED
    }

/**
 * Only tuning and off air show the air line; playing and paused do not.
 */
fun showsAirLine(state: AirState) = state == AirState.TUNING || state == AirState.OFF_AIR

/** Parses the saved EQ; anything but the five valid gains (any other count,
 *  a non-number) falls back to flat. */
fun parseBands(text: String?): List<Int> =
    text?.split(',')
        ?.mapNotNull { it.trim().toIntOrNull() }
        ?.takeIf { it.size == EQ_BANDS_HZ.size }
        ?.map { it.coerceIn(-EQ_MAX_DB, EQ_MAX_DB) }
        ?: FLAT

/**
 * Writes the comma-separated form parseBands reads back, e.g. [3,-2,0,0,12] gives "3,-2,0,0,12".
 */
fun formatBands(gainsDb: List<Int>): String = gainsDb.joinToString(",")

/** Maps the five slider gains onto the device's own band centers, in
 *  millibels (dB times 100): each center is interpolated linearly in
 *  log-frequency between its neighbouring slider bands, takes the end gain
 *  outside 60 Hz–14 kHz, and is clamped to the device's range. */
fun deviceBandLevels(
    gainsDb: List<Int>,
    centersHz: List<Int>,
    minMb: Int,
    maxMb: Int,
): List<Int> {
    if (gainsDb.size != EQ_BANDS_HZ.size) {
        // Unexpected gain count: every device band flat.
        return centersHz.map { 0.coerceIn(minMb, maxMb) }
    }
    // Slider bands are spaced by ratio, so interpolation runs on ln(Hz).
    val sliderCentersLog = EQ_BANDS_HZ.map { kotlin.math.ln(it.toDouble()) }
    return centersHz.map { center ->
        val centerLog = kotlin.math.ln(center.coerceAtLeast(1).toDouble())
        val interpolated =
            when {
                // Below 60 Hz and above 14 kHz the end gain holds; there is no extrapolation.
                centerLog <= sliderCentersLog.first() -> gainsDb.first().toDouble()
                centerLog >= sliderCentersLog.last() -> gainsDb.last().toDouble()
                else -> {
                    // Exactly one bracketing pair exists strictly between the
                    // two ends, so -1/+1 are never out of range here.
                    val hi = sliderCentersLog.indexOfLast { it <= centerLog }
                    val lo = hi + 1
                    // How far the center lies from slider hi to slider lo in log-frequency, in [0,
                    // 1).
                    val t =
                        (centerLog - sliderCentersLog[hi]) /
                            (sliderCentersLog[lo] - sliderCentersLog[hi])
                    // E.g. 1000 Hz between 910 Hz (2 dB) and 3600 Hz (6 dB): t ≈ 0.069, gain ≈
                    // 2.27 dB, giving 227 mB.
                    gainsDb[hi] + t * (gainsDb[lo] - gainsDb[hi])
                }
            }
        (interpolated * 100).roundToInt().coerceIn(minMb, maxMb)
    }
}
