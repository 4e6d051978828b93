/*
 * Renders the trailing SeeMoreTile of a shelf row, sized to the card width.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * The "See more" tail item of [ShelfRow].
 */
internal class ShelfRowMoreTile(
    private val cardWidth: Dp,
    private val onMore: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * The scope is required by the function type but never read.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // A click calls onMore directly.
        SeeMoreTile(width = cardWidth, onClick = onMore)
    }
}
