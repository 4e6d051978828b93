/*
 * Renders the channel at an index of items as a SearchRow with the typed query; selecting it calls
 * onPlay with that channel and the suggestions list.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telnelix.tv.data.Channel

internal class SuggestedItemContent(
  private val items: List<Channel>,
  private val typed: String,
  private val onPlay: (Channel, List<Channel>) -> Unit,
  private val suggestions: List<Channel>,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    // An index outside items throws IndexOutOfBoundsException.
    val channel = items[index]

    SearchRow(channel, typed, { onPlay(channel, suggestions) })
  }
}
