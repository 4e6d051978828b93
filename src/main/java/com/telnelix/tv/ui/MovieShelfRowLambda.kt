/*
 * Wraps one ShelfRow call as a zero-argument composable lambda, so the row can be run again with
 * the same arguments. Every argument is fixed at construction, so each invoke reuses those stored
 * values rather than fresh ones.
 */
package com.telnelix.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.telnelix.tv.data.Channel

/**
 * Restart lambda for [ShelfRow]: re-runs [shelfRowContent] with the captured arguments.
 */
internal class MovieShelfRowLambda(
    private val title: String,
    private val items: List<Channel>,
    private val cardWidth: Dp,
    private val isTv: Boolean,
    private val focusTitleId: String,
    private val hasMore: Boolean,
    private val onMore: () -> Unit,
    private val onFocus: (Channel) -> Unit,
    private val onPlay: (Channel) -> Unit,
    private val isBrowse: Boolean,
    private val itemSpacing: Dp,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : @Composable () -> Unit {
    /**
     * This must run inside a composition because it calls the ShelfRow composable.
     */
    @Composable
    override fun invoke() {
        // Arguments are passed by position, so their order must match ShelfRow's parameters. The
        // ninth argument is a literal null rather than a stored field.
        ShelfRow(
            title, items, cardWidth, isTv, focusTitleId, hasMore, onMore, onPlay,
            null, isBrowse, itemSpacing, modifier,
        )
    }
}
