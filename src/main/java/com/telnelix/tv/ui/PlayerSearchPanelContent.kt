package com.telnelix.tv.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telnelix.tv.data.Channel

/**
 * The search-results tray. Answers typing via [SearchFeed]; playing a result
 * hands it to [SearchActions], except when it is the channel already on
 * screen — then the tray just closes.
 */
@Composable
internal fun AnimatedVisibilityScope.PlayerSearchPanelContent(
    searchFeed: SearchFeed,
    searchActions: SearchActions,
    channel: Channel,
    isSearchOpen: MutableState<Boolean>,
) = run {
    /**
     * Results are matched by id. Picking the channel already playing only closes the tray and
     * never reaches onPlay. Any other pick is passed on together with its list.
     */
    PlayerSearchPanel(
        feed = searchFeed,
        onType = searchActions.onType,
        onPlay = pick@{ picked, among ->
            if (picked.id == channel.id) { isSearchOpen.value = false; return@pick }
            searchActions.onPlay(picked, among)
        },
    )
}
