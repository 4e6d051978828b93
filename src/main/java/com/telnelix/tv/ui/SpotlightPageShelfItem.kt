/*
 * Renders the shelf at itemIndex of items through SpotlightShelf, sharing one focused state:
 * sliding the shelf and focusing a tile both write the item into it.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

/** Shows one shelf of [SpotlightPage]; only the shelf at [targetRow] gets [targetKey]. */
class SpotlightPageShelfItem<T: Any>(
    private val items: List<Shelf<T>>,
    private val isTv: Boolean,
    private val keyOf: (T) -> Any?,
    private val targetKey: String?,
    private val targetFocus: FocusRequester?,
    private val shelves: List<Shelf<T>>,
    private val targetRow: Int,
    private val focused: MutableState<T?>,
    private val tile: @Composable (T, FocusRequester?, () -> Unit) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val shelf = items[itemIndex]
        // The target key passes only when this shelf is the very instance at shelves[targetRow];
        // an out-of-range targetRow gives null, so no shelf gets it.
        val shelfTargetKey = targetKey?.takeIf { shelf === shelves.getOrNull(targetRow) }
        // Remembered so one setter instance survives recompositions.
        val onFocused = remember { SpotlightPageFocusSetter(focused) }
        SpotlightShelf(
            shelf = shelf,
            isTv = isTv,
            keyOf = keyOf,
            targetKey = shelfTargetKey,
            targetFocus = targetFocus,
            onSlid = onFocused,
            tile = { item, itemRequester -> SpotlightPageTileSlot(tile, focused).invoke(item, itemRequester) },
        )
    }
}
