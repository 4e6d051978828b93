/*
 * Draws the episode at a list index as a row, flagging the playing one and giving it a remembered
 * EpisodeRowAction as its click handler.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.Episode

/**
 * Content of one episode row in the episodes list.
 */
public class EpisodeItemContent(
    private val items: List<Episode>,
    private val playing: Episode?,
    private val seasons: List<Int>,
    private val list: List<Episode>,
    private val focus: FocusRequester?,
    private val onPlay: (Channel) -> Unit,
    private val title: Channel,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val episode = items[index]
        // Only the first episode of list takes the focus requester, and only with at most one
        // season; other rows get null.
        EpisodeRow(
            episode = episode,
            isPlaying = episode == playing,
            requester = if (seasons.size > 1 || episode != list.firstOrNull()) null else focus,
            onClick = remember(onPlay, title, episode) { EpisodeRowAction(onPlay, title, episode) },
        )
    }
}
