package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

/** Shows one tile of [SpotlightShelf]; the tile whose key equals [targetKey] gets [targetFocus]. */
class SpotlightShelfItem<T>(
    private val items: List<T>,
    private val tile: @Composable (T, FocusRequester?) -> Unit,
    private val keyOf: (T) -> Any?,
    private val targetKey: String?,
    private val targetFocus: FocusRequester?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val item = items[itemIndex]
        // Keys are compared with equals, so a non-String key never matches, and a null key matches
        // a null targetKey.
        tile(item, if (keyOf(item) == targetKey) targetFocus else null)
    }
}
