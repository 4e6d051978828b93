/*
 * Undoes the links between an ExoPlayer, a caption listener, a speech meter and a PageFilm when a
 * Compose disposable effect ends.
 */
package com.telnelix.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

import com.telnelix.tv.playback.SpeechMeter

/** Detaches the caption listener and clears the film's player state on dispose. */
internal class DriveFilmDisposable(
    private val player: ExoPlayer,
    private val captions: CaptionListener,
    private val film: PageFilm,
    private val meter: SpeechMeter,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(captions)
        // The caption is cleared only after the listener is removed, so a late onCues call cannot
        // set it again.
        film.streamCaption = null
        meter.on = false
        meter.drain()
        film.player = null
        film.time = null
    }
}
