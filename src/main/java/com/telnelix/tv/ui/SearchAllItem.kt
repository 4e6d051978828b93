/*
 * Renders a SearchAllRow for the typed text and calls onSearchAll with that same text when it is
 * selected.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SearchAllItem(
  private val typed: String,
  private val onSearchAll: (String) -> Unit,
) {
  @Composable
  fun LazyItemScope.Content() {
    SearchAllRow(typed, { onSearchAll(typed) })
  }
}
