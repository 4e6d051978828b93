package com.telnelix.tv.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.MovieProgress

/** DisposableEffect body for the film overlay. */
internal class DisposableEffectBody(
    private val openedAt: Long,
    private val progress: MovieProgress,
    private val channel: Channel,
    private val latest: State<Long>,
    private val isFinished: MutableState<Boolean>,
) : (DisposableEffectScope) -> Any? {
    /**
     * Passes the captured values and the effect scope straight to pageFilmEffect and returns its
     * result unchanged.
     */
    override fun invoke(scope: DisposableEffectScope): Any? =
        pageFilmEffect(openedAt, progress, channel, latest, isFinished, scope)
}
