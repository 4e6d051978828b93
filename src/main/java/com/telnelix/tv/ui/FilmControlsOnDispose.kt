package com.telnelix.tv.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears [PageFilm.barFocused] when the bar leaves the composition.
 */
class FilmControlsOnDispose(
    private val film: PageFilm,
) : DisposableEffectResult {
    override fun dispose() {
        // Leaving this true after the bar is gone would report focus on a bar no longer shown.
        film.isBarFocused = false
    }
}
