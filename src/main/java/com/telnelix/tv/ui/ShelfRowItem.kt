package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.telnelix.tv.data.Channel

/**
 * The `LazyRow` item builder of [ShelfRow]: renders a [MovieCard] for the channel at each index.
 */
class ShelfRowItem(
    private val items: List<Channel>,
    private val cardWidth: Dp,
    private val isTv: Boolean,
    private val focusTitleId: String,
    private val onPlay: (Channel) -> Unit,
    private val onLongPress: ((Channel) -> Unit)?,
    private val isBrowse: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * scope is required by the item function type but never read.
     */
    @Suppress("UNUSED_PARAMETER")
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this throws.
        val channel = items[index]
        // Only on TV is the card matching focusTitleId marked as focused.
        val isFocused = isTv && channel.id == focusTitleId
        // With no onLongPress, MovieCard gets null; otherwise the handler is bound to this card's
        // channel.
        MovieCard(
            channel = channel,
            width = cardWidth,
            isTv = isTv,
            onPlay = { onPlay(channel) },
            onLongPress = onLongPress?.let { remove -> { remove(channel) } },
            // Focus restore is skipped everywhere except in browse mode.
            isBrowse = isBrowse,
        )
    }
}
