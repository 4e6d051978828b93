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
        volume = if (volume <= 0f) 0.5f else volume,
        isMuted = false,
    ) else copy(isMuted = true)

    /** Changing a band switches to a custom curve starting from the bands currently played. */
    fun withBand(index: Int, db: Int): RadioSound {
        // Out-of-range indices leave the state unchanged instead of throwing.
        if (index !in EQ_BANDS_HZ.indices) return this
        // Starts from gainsDb, not customDb, so editing one band under a named preset keeps that
        // preset's other levels. Each level is clamped to -12..12.
        val next = gainsDb.mapIndexed { i, level -> if (i == index) db.coerceIn(-12, 12) else level }
        return copy(preset = EqPreset.CUSTOM, customDb = next)
    }
}
