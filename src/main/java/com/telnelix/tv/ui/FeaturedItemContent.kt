/*
 * Renders the channel at an index of items as a SearchRow with an empty query string; selecting it
 * calls onPlay with that channel and the featured list.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telnelix.tv.data.Channel

internal class FeaturedItemContent(
  private val items: List<Channel>,
  private val onPlay: (Channel, List<Channel>) -> Unit,
  private val featured: List<Channel>,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val channel = items[index]

    SearchRow(channel, "", { onPlay(channel, featured) })
  }
}
