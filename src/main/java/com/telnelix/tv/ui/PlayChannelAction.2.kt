package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel

private class PlayChannelAction(
    private val onPlay: (Channel) -> Unit,
    private val channel: Channel

    ,
) : () -> Unit {
    /**
     * Always plays the channel captured at construction.
     */
    override operator fun invoke(): Unit = onPlay(channel)
}
