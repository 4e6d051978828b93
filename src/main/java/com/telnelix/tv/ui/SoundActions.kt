package com.telnelix.tv.ui

import com.telnelix.tv.domain.EqPreset

/** The callbacks the Sound panel can fire: volume, volume step, mute,
 *  equalizer preset and single band changes. */
class SoundActions(
    val onVolume: (Float) -> Unit,
    val onStepVolume: (Int) -> Unit,
    val onMute: () -> Unit,
    val onPreset: (EqPreset) -> Unit,
    val onBand: (Int, Int) -> Unit,
)
