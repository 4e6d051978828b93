package com.telnelix.tv.ui

import androidx.compose.runtime.DisposableEffectResult

/** Clears the overlay's subtitle and episode flags on dispose. */
internal class ResetFilmOverlayFlags(private val film: PageFilm) : DisposableEffectResult {
    /**
     * Closes both panels together with their availability flags and drops any pending sync start.
     */
    override fun dispose() {
        film.hasSubtitles = false
        film.hasEpisodes = false
        film.isSubtitlesOpen = false
        film.isEpisodesOpen = false
        film.syncFrom = null
    }
}
