/*
 * Puts off saving the watch place until a Compose disposable effect ends, handing keepPlace the
 * five values given at construction.
 */
package com.telnelix.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.MovieProgress
import com.telnelix.tv.domain.PageTime

/** Keeps the watch place when the film overlay is disposed. */
internal class KeepPlaceDisposable(
    private val openedAt: Long,
    private val progress: MovieProgress,
    private val channel: Channel,
    private val latest: State<PageTime>,
    private val isFinished: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // latest is passed as a State, not its value, so keepPlace can read the page time current
        // at dispose.
        keepPlace(openedAt, progress, channel, latest, isFinished)
    }
}
