/*
 * Renders the filter tab at a given list index, marking it selected when its slug equals the
 * state's current category.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** One filter tab per category slug with its channel count. */
class TvTabsItemContent(
    private val items: List<Pair<String, Int>>,
    private val state: TvUiState,
    private val pick: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, i: Int) {
        val (slug, count) = items[i]
        // The label lookup asserts non-null, so every slug in items must have a category label.
        FilterTab(
            label = stringResource(categoryLabel(slug)!!),
            count = count,
            isSelected = state.category == slug,
            onClick = { pick(slug) },
        )
    }
}
