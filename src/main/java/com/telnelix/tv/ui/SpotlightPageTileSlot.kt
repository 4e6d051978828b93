package com.telnelix.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

/** Shows a [SpotlightPage] tile with a callback that marks its item as focused. */
internal class SpotlightPageTileSlot<T: Any>(
    private val tile: @Composable (T, FocusRequester?, () -> Unit) -> Unit,
    private val focused: MutableState<T?>,
) {
    @Composable
    operator fun invoke(item: T, requester: FocusRequester?) {
        // Keyed on item, so the tile keeps the same callback across recompositions and gets a new
        // one only when item changes.
        val onFocused = remember(item) { SpotlightPageFocusCallback(item, focused) }
        tile(item, requester, onFocused)
    }
}
