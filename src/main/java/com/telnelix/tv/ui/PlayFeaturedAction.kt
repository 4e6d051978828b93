/*
 * Zero-argument action that plays the captured channel with the captured featured list.
 */
package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel

private class PlayFeaturedAction(
  private val onPlay: (Channel, List<Channel>) -> Unit,
  private val channel: Channel,
  private val featured: List<Channel>,
) : () -> Unit {
  override fun invoke() {
    onPlay(channel, featured)
  }
}
