package com.telnelix.tv.domain

import kotlin.math.roundToInt

/**
 * The radio's sound state, kept as a value so it can be carried and compared as a whole.
 */
data class RadioSound(
    /** 0..1. */
    val volume: Float = 1f,
    val isMuted: Boolean = false,
    val preset: EqPreset = EqPreset.NORMAL,
    /** The bands for [EqPreset.CUSTOM], one level per [EQ_BANDS_HZ] entry. Kept even when a named
     *  preset is active. */
    val customDb: List<Int> = FLAT,
    /** When set, the player runs at full volume and loudness is left to the device. */
    val followsDevice: Boolean = false,
) {
    /** The bands that will actually be played. */
    val gainsDb: List<Int> get() = if (preset == EqPreset.CUSTOM) customDb else preset.gainsDb

    /** Whether the station is audible at all. */
    val isSilent: Boolean get() = isMuted || volume <= 0f

    /** The volume after mute is applied. */
    val effectiveVolume: Float get() = if (isMuted) 0f else volume

    /** The volume handed to the player; full when the device controls loudness. */
    val playerVolume: Float get() = if (followsDevice) 1f else effectiveVolume

    /** True when every played band is at 0 dB. */
    val isFlat: Boolean get() = gainsDb.all { it == 0 }

    /**
     * Rounded to hundredths, e.g. 0.456 becomes 0.46. Any new volume clears mute; a 0 still counts
     * as silent.
     */
    fun withVolume(value: Float): RadioSound = copy(
        volume = (value.coerceIn(0f, 1f) * 100).roundToInt() / 100f,
        isMuted = false,
    )

    /** The station's own mute. A zero volume counts as muted, so unmuting from level 0
     *  restores 50%. */
    fun toggledMute(): RadioSound = if (isSilent) copy(
        volume = if (volume <= 0f) UNMUTED_VOLUME else volume,
        isMuted = false,
    ) else copy(isMuted = true)

    /** Changing a band switches to a custom curve starting from the bands currently played. */
    fun withBand(index: Int, db: Int): RadioSound {
        // Out-of-range indices leave the state unchanged instead of throwing.
        if (index !in EQ_BANDS_HZ.indices) return this
        // Starts from gainsDb, not customDb, so editing one band under a named preset keeps that
        // preset's other levels. Each level is clamped to -12..12.
        val next = gainsDb.mapIndexed { i, level -> if (i == index) db.coerceIn(-EQ_MAX_DB, EQ_MAX_DB) else level }
        return copy(preset = EqPreset.CUSTOM, customDb = next)
    }
}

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
                    val below = sliderCentersLog.indexOfLast { it <= centerLog }
                    val above = below + 1
                    // How far the center lies from slider below to slider above in log-frequency, in [0,
                    // 1).
                    val t =
                        (centerLog - sliderCentersLog[below]) /
                            (sliderCentersLog[above] - sliderCentersLog[below])
                    // E.g. 1000 Hz between 910 Hz (2 dB) and 3600 Hz (6 dB): t ≈ 0.069, gain ≈
                    // 2.27 dB, giving 227 mB.
                    gainsDb[below] + t * (gainsDb[above] - gainsDb[below])
                }
            }
        (interpolated * 100).roundToInt().coerceIn(minMb, maxMb)
    }
}

/** The equalizer presets, each a gain per [EQ_BANDS_HZ] entry; [CUSTOM] plays the saved bands. */
enum class EqPreset(val gainsDb: List<Int>) {
    NORMAL(FLAT),
    BASS(listOf(6, 4, 0, 0, 0)),
    POP(listOf(-1, 2, 4, 2, -1)),
    ROCK(listOf(4, 2, -2, 2, 4)),
    DANCE(listOf(5, 3, 0, 2, 3)),
    JAZZ(listOf(3, 1, -1, 1, 3)),
    CLASSICAL(listOf(4, 2, 0, 2, 3)),
    VOICE(listOf(-3, -1, 3, 4, 1)),
    CUSTOM(FLAT);

    companion object {
        /** The preset saved under [name]; an unknown or missing name is [NORMAL]. */
        fun named(name: String?): EqPreset = entries.firstOrNull { it.name == name } ?: NORMAL
    }
}
