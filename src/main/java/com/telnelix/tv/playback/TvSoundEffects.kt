package com.telnelix.tv.playback

import android.media.audiofx.AudioEffect
import android.media.audiofx.Virtualizer
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 3D sound through the device's virtualizer effect, attached to the
 * player's audio session.
 *
 * Switched with [set3d]. It is built but not started: [start] begins
 * following the player's session.
 */
class TvSoundEffects(private val player: ExoPlayer) {

    /**
     * Whether this device offers a virtualizer at all; if not there is
     * no button to show. Turns false when creating the effect fails.
     */
    private val _isAvailable = MutableStateFlow(hasVirtualizer())
    /**
     * Checked once when built; it only ever turns false afterwards.
     */
    val isAvailable: StateFlow<Boolean> = _isAvailable.asStateFlow()

    /** What the user last asked for; kept across audio session changes. */
    private var isWanted = false

    /** Null while no effect is attached. */
    private var virtualizer: Virtualizer? = null

    private val listener = object : Player.Listener {
        // An effect is bound to one audio session, so a new session id needs a fresh effect.
        override fun onAudioSessionIdChanged(audioSessionId: Int) = attach(audioSessionId)
    }

    /** Follows the player's audio session from here on. */
    fun start() {
        player.addListener(listener)
        // The listener fires only on changes, so the current session is attached here once.
        attach(player.audioSessionId)
    }

    /** Turns 3D sound on or off. */
    fun set3d(isOn: Boolean) {
        isWanted = isOn
        // Re-attaching applies the change at once: off just drops the effect, on creates it on the
        // current session.
        attach(player.audioSessionId)
    }

    fun release() {
        player.removeListener(listener)
        detach()
    }

    /**
     * Drops any current effect and, when wanted and available, creates a
     * new one on [sessionId]. An unset session id attaches nothing.
     */
    private fun attach(sessionId: Int) {
        // Detaching first keeps at most one virtualizer alive at any time.
        detach()
        // An unset id means the player has no audio session yet; the listener attaches once one
        // exists.
        if (!isWanted || !_isAvailable.value || sessionId == C.AUDIO_SESSION_ID_UNSET) return

        virtualizer = runCatching {
            Virtualizer(EFFECT_PRIORITY, sessionId).apply {
                // The virtualizer's strength runs from 0 to 1000, so this is full strength.
                if (strengthSupported) setStrength(MAX_STRENGTH)
                enabled = true
            }
        }.onFailure { error ->
            // The device listed the effect and still failed to create it:
            // stop offering it.
            Log.w(TAG, "This device gives no 3D sound", error)
            // From now on attach returns early, so creation is never retried.
            _isAvailable.value = false
        }.getOrNull()
    }

    private fun detach() {
        // Releasing may fail on a dead effect; it is dropped either way.
        runCatching { virtualizer?.release() }
        virtualizer = null
    }

    /**
     * A null list from [AudioEffect.queryEffects], or any failure, counts
     * as no virtualizer.
     */
    private fun hasVirtualizer() = runCatching {
        AudioEffect.queryEffects()?.any { it.type == AudioEffect.EFFECT_TYPE_VIRTUALIZER } == true
    }.getOrDefault(false)

    private companion object {
        const val MAX_STRENGTH: Short = 1000

        const val EFFECT_PRIORITY = 0

        const val TAG = "TvSound"
    }
}
