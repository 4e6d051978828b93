/*
 * Click action that hands onPlay the channel that episodeChannel builds from title and episode.
 */
package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.Episode
import com.telnelix.tv.domain.episodeChannel

/** Plays [episode] of [title]. */
internal class EpisodeRowAction(
    private val onPlay: (Channel) -> Unit,
    private val title: Channel,
    private val episode: Episode,
) : () -> Unit {
    override fun invoke() = onPlay(episodeChannel(title, episode))
}
