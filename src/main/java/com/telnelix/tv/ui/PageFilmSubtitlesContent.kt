/*
 * Draws the subtitle panel for a film, with a polled copy of the heard speech, and starts sync by
 * ear from the current position.
 */
package com.telnelix.tv.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState

import kotlinx.coroutines.delay

/** Subtitles panel content shown in the overlay; the heard speech is polled once a second. */
internal class PageFilmSubtitlesContent(
    private val film: PageFilm,
    private val subtitles: SubtitleSettings,
    private val speed: Double,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Polling restarts if film changes and stops when this leaves composition.
        val hearing by produceState(
            film.speech.heard(),
            film,
        ) {
            while (true) {
                value = film.speech.heard()
                delay(HEARING_TICK_MS)
            }
        }
        // The hint shows only off normal speed; syncFrom = position × speed − look seconds, so 10
        // at speed 1.5 with totalMs 2000 gives 15 − 2 = 13.
        SubtitlePanel(
            settings = subtitles,
            showHint = speed != 1.0,
            hearing = hearing,
            onSyncByEar = {
                film.isSubtitlesOpen = false
                film.syncSkip = 0
                film.syncFrom = film.positionNow() * speed - subtitles.look.totalMs / 1000.0
            },
        )
    }
}
