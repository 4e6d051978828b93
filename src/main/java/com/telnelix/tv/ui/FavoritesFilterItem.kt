/*
 * Renders the favorites tab, counting favoriteIds from the UI state and marking it selected when
 * the category is "fav".
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R

internal class FavoritesFilterItem(
    private val state: TvUiState,
    private val pick: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        // Unlike the adult tab, a click always calls pick, even when favorites are already
        // selected.
        FilterTab(
            label = stringResource(R.string.favorites),
            count = state.favoriteIds.size,
            isSelected = state.category == "fav",
            onClick = { pick("fav") },
        )
    }
}
