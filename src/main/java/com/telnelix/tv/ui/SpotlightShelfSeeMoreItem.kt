package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Item of [SpotlightShelf] that shows a [SeeMoreCard]. */
internal class SpotlightShelfSeeMoreItem(
    private val onMore: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // scope is ignored, and onMore is SeeMoreCard's only argument.
        SeeMoreCard(onMore)
    }
}
