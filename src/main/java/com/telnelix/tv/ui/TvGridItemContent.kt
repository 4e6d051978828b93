package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.telnelix.tv.data.Channel

/**
 * One channel tile in the grid. The city is shown for search results and favorites; focus is
 * only tracked on TV.
 */
class TvGridItemContent(
    private val items: List<Channel>,
    private val state: TvUiState,
    private val isTv: Boolean,
    private val favoriteSet: Set<String>,
    private val onPlay: (Channel) -> Unit,
    private val onFavorite: (Channel) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val channel = items[i]
        // The city shows whenever search results are non-null, even if empty, or in the "fav"
        // category. Off TV, no tile has focus, even when its id matches focusChannelId.
        ChannelTile(
            channel = channel,
            adultToken = state.adultToken,
            showCountry = state.searchResults != null || state.category == "fav",
            requestFocus = isTv && channel.id == state.focusChannelId,
            isFavorite = channel.id in favoriteSet,
            onClick = { onPlay(channel) },
            onLongClick = { onFavorite(channel) },
        )
    }
}
