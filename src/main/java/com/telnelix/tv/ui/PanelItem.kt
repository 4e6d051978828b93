/*
 * Adapts a composable panel into lazy grid item content, ignoring the item scope and only
 * composing requestPanel.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class PanelItem(
    private val requestPanel: @Composable () -> Unit,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyGridItemScope): Unit = requestPanel()
}
