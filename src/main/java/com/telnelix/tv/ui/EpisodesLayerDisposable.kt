package com.telnelix.tv.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Closes the film's episodes layer when the effect is disposed.
 */
public class EpisodesLayerDisposable(private val film: PageFilm) : DisposableEffectResult {
    /**
     * Leaving the composition always closes the layer, whatever opened it.
     */
    override fun dispose() { film.isEpisodesOpen = false }
}
