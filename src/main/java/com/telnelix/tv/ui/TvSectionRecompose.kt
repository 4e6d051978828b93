/*
 * Holds every TvSection argument as a field, so the whole section can be passed around as a
 * no-argument composable lambda.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.ChannelRequest

// Re-invokes TvSection with the captured arguments when its scope recomposes.
private class TvSectionRecompose(
    private val state: TvUiState,
    private val gridState: LazyGridState,
    private val isTv: Boolean,
    private val compact: Boolean,
    private val bottomPadding: Dp,
    private val onCategory: (String?) -> Unit,
    private val onAdult: () -> Unit,
    private val onPlay: (Channel) -> Unit,
    private val onFavorite: (Channel) -> Unit,
    private val onRetry: () -> Unit,
    private val onAsk: (String, String?) -> Unit,
    private val onAddToGrid: (ChannelRequest) -> Unit,
) : @Composable (() -> Unit) {
    /**
     * Arguments are forwarded in declared order. Several share types, such as onPlay and
     * onFavorite, so swapping two of them here would still compile but would mix up which action
     * runs.
     */
    @Composable
    override operator fun invoke(): Unit = TvSection(state, gridState, isTv, compact, bottomPadding, onCategory, onAdult, onPlay, onFavorite, onRetry, onAsk, onAddToGrid)
}
