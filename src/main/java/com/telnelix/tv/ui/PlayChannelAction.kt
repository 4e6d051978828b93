package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel

private class PlayChannelAction(
  private val onPlay: (Channel, List<Channel>) -> Unit,
  private val channel: Channel,
  private val suggestions: List<Channel>,
) : () -> Unit {
  override fun invoke() {
    // Passes the whole suggestion list along with the chosen channel.
    onPlay(channel, suggestions)
  }
}
