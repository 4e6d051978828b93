/*
 * Holds the radio's volume and equalizer choice as a StateFlow, seeded from prefs. When the device
 * volume is adjustable, the volume and mute come from the device instead, through withDevice.
 * Setters either go through save, which writes prefs, or set the device step and then re-read the
 * device into state. The callback given to device.watch re-reads the device too, so volume changes
 * made elsewhere reach the state. isEqAvailable starts from a query of the platform's effects and
 * only ever turns false.
 */
package com.telnelix.tv.playback

import android.media.audiofx.AudioEffect
import com.telnelix.tv.data.TvPrefs
import com.telnelix.tv.domain.EqPreset
import com.telnelix.tv.domain.RadioSound
import com.telnelix.tv.domain.formatBands
import com.telnelix.tv.domain.parseBands
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The radio's own sound: volume and equalizer.
 */
class RadioSoundStore(
    private val prefs: TvPrefs,
    private val device: DeviceVolume,
) {
    private val _state = MutableStateFlow(
        withDevice(
            RadioSound(
                volume = prefs.radioVolume.coerceIn(0f, 1f),
                preset = EqPreset.named(prefs.radioEqPreset),
                customDb = parseBands(prefs.radioEqBands),
            ),
        ),
    )
    val state: StateFlow<RadioSound> = _state.asStateFlow()

    private val _isEqAvailable = MutableStateFlow(hasEqualizer())
    val isEqAvailable: StateFlow<Boolean> = _isEqAvailable.asStateFlow()

    init {
        if (device.isAdjustable) device.watch { _state.value = withDevice(_state.value) }
    }

    fun setVolume(volume: Float) {
        // Without an adjustable device the radio keeps its own volume and saves it. Otherwise only
        // the device step changes, and prefs.radioVolume is not written.
        if (!device.isAdjustable) return save(_state.value.withVolume(volume))
        val level = device.read()
        device.setStep(level.stepAt(volume))
        _state.value = withDevice(_state.value)
    }

    fun stepVolume(steps: Int) {
        if (!device.isAdjustable) {
            // Each step is 0.05 of the radio's own volume; for example, 0.5 with steps = -2 asks
            // withVolume for 0.4.
            return save(_state.value.withVolume(_state.value.volume + steps * 0.05f))
        }
        val level = device.read()
        device.setStep(
            // Faced with a muted device, the step is taken from the
            // radio's own volume, not from the silent device level.
            if (level.isMuted) level.stepFrom(_state.value.volume, steps)
            else level.stepBy(steps)
        )
        _state.value = withDevice(_state.value)
    }

    fun toggleMute() {
        if (!device.isAdjustable) return save(_state.value.toggledMute())
        val level = device.read()
        // An audible device is muted. A silent one is unmuted, and if it is still silent at a zero
        // step, it is raised to audibleStep so the toggle yields sound.
        if (!level.isSilent) {
            device.setMuted(true)
        } else {
            if (level.isMuted) device.setMuted(false)
            val after = device.read()
            if (after.isSilent) device.setStep(after.audibleStep)
        }
        _state.value = withDevice(_state.value)
    }

    fun setPreset(preset: EqPreset) = save(_state.value.copy(preset = preset))

    fun setBand(index: Int, db: Int) = save(_state.value.withBand(index, db))

    internal fun markEqUnavailable() {
        // Nothing here sets this back to true, so one failed Equalizer construction hides the
        // equalizer for this store's lifetime.
        _isEqAvailable.value = false
    }

    private fun withDevice(sound: RadioSound): RadioSound {
        if (!device.isAdjustable) return sound
        val level = device.read()
        // While muted, the state keeps the previous volume rather than the device fraction.
        return sound.copy(
            volume = if (level.isMuted) sound.volume else level.fraction,
            isMuted = level.isMuted,
            followsDevice = true,
        )
    }

    private fun save(next: RadioSound) {
        // An unchanged value neither emits nor touches prefs.
        if (next == _state.value) return
        _state.value = next
        // A volume that follows the device is not stored as the radio's own.
        if (!next.followsDevice) prefs.radioVolume = next.volume
        prefs.radioEqPreset = next.preset.name
        prefs.radioEqBands = formatBands(next.customDb)
    }

    private companion object {
        /**
         * A phone without an equalizer must not go showing a panel
         * that does nothing.
         */
        fun hasEqualizer(): Boolean = runCatching {
            (AudioEffect.queryEffects() ?: emptyArray()).any {
                // A null query result or any exception counts as no equalizer.
                AudioEffect.EFFECT_TYPE_EQUALIZER == it.type
            }
        }.getOrDefault(false)
    }
}
