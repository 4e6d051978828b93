/*
 * Radio favourites chip: it shows how many favourites there are, is selected while the genre is
 * "fav", and sends "fav" to pick, so "fav" is a reserved genre value.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R

private class FavFilterItem(
    private val state: RadioUiState,
    private val pick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        FilterTab(
            label = stringResource(R.string.favorites),
            count = state.favorites.size,
            isSelected = state.genre == "fav",
        ) { pick("fav") }
    }
}
