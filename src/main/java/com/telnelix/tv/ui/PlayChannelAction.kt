/*
 * Zero-argument action that calls onPlay with a fixed channel and list. The secondary constructor
 * adapts a one-argument callback and supplies an empty list.
 */
package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel

private class PlayChannelAction(
  private val onPlay: (Channel, List<Channel>) -> Unit,
  private val channel: Channel,
  private val suggestions: List<Channel>,
) : () -> Unit {
  /** Plays only the channel captured at construction. */
  constructor(onPlay: (Channel) -> Unit, channel: Channel) : this({ c, _ -> onPlay(c) }, channel, emptyList())

  override fun invoke() {
    onPlay(channel, suggestions)
  }
}
