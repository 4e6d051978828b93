package com.telnelix.tv.playback

import android.media.AudioManager
import android.media.audiofx.Equalizer
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.telnelix.tv.domain.RadioSound
import com.telnelix.tv.domain.deviceBandLevels
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Carries the radio settings onto the player's audio stream: the
 * volume onto the player, the equalizer onto its audio session.
 */
class RadioSoundEffects(
    private val player: ExoPlayer,
    private val store: RadioSoundStore,
) {
    /**
     * Runs on the main thread, where the player is called from.
     */
    private val scope = MainScope()
    private var equalizer: Equalizer? = null

    private val listener = object : Player.Listener {
        // A new audio session: rebuild the equalizer and reapply the settings.
        override fun onAudioSessionIdChanged(audioSessionId: Int) {
            // Attach first, so apply works on the new equalizer and not the released one.
            attach(audioSessionId)
            apply(store.state.value)
        }
    }

    fun start() {
        player.addListener(listener)
        attach(player.audioSessionId)
        // A StateFlow hands its current value on collect, so the saved settings apply at once.
        scope.launch { store.state.collect { apply(it) } }
    }

    fun release() {
        // Cancelled first, so no late apply touches an equalizer being released.
        scope.cancel()
        player.removeListener(listener)
        equalizer?.release()
        equalizer = null
    }

    private fun attach(sessionId: Int) {
        equalizer?.release()
        equalizer = null
        // A session of zero would bind the equalizer to the whole
        // system — this one belongs to the stream.
        if (sessionId == AudioManager.AUDIO_SESSION_ID_GENERATE) return
        // Once a device has refused an equalizer, later sessions do not try again.
        if (!store.isEqAvailable.value) return

        equalizer = runCatching {
            Equalizer(EFFECT_PRIORITY, sessionId)
        }.onFailure {
            // Without an equalizer the volume keeps working.
            Log.w(TAG, "The radio gets no equalizer on this device", it)
            store.markEqUnavailable()
        }.getOrNull()
    }

    private fun apply(sound: RadioSound) {
        player.volume = sound.playerVolume
        val eq = equalizer ?: return
        // The volume is already set above, so an equalizer failure leaves it in place.
        runCatching {
            if (sound.isFlat) {
                // Disabled, the equalizer takes nothing out of the stream.
                eq.enabled = false
            } else {
                val range = eq.bandLevelRange // millibels, device-defined
                val bands = (0 until eq.numberOfBands).map {
                    // getCenterFreq gives millihertz, and integer division truncates: 62500 -> 62
                    // Hz.
                    eq.getCenterFreq(it.toShort()) / MILLIHERTZ // millihertz -> hertz
                }
                deviceBandLevels(sound.gainsDb, bands, range[0].toInt(), range[1].toInt())
                    .forEachIndexed { band, millibel ->
                        eq.setBandLevel(band.toShort(), millibel.toShort())
                    }
                eq.enabled = true
            }
        }.onFailure { Log.w(TAG, "The equalizer refused the radio's curve", it) }
    }

    private companion object {
        const val TAG = "RadioSound"
        const val EFFECT_PRIORITY = 0
        const val MILLIHERTZ = 1000
    }
}
