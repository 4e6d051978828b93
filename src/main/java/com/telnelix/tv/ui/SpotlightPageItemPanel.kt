package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Item of [SpotlightPage] that shows the panel for [item]. */
internal class SpotlightPageItemPanel<T: Any>(
    private val panel: @Composable (T, Modifier) -> Unit,
    private val item: T,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A bare Modifier is passed, so the panel gets no modifier from scope.
        panel(item, Modifier)
    }
}
