package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.SeasonPage
import com.telnelix.tv.domain.seasonPageChannel

/** Content of the season-page item in the episodes list. */
internal class SeasonPageItem(
    private val page: SeasonPage,
    private val playingPage: Int?,
    private val seasons: List<Int>,
    private val focus: FocusRequester?,
    private val onPlay: (Channel) -> Unit,
    private val title: Channel,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // The focus requester goes to this item only when there is at most one season; isPlaying
        // compares the playing page number with this season.
        SeasonPageRow(
            season = page.season,
            isPlaying = playingPage == page.season,
            requester = if (seasons.size > 1) null else focus,
            onClick = { onPlay(seasonPageChannel(title, page)) },
        )
    }
}
