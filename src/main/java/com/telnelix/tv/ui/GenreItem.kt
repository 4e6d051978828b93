/*
 * Renders the genre chip at an index of items, labelled from genreLabel's string resource, and
 * passes that genre string to pick on click.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

class GenreItem(
    private val items: List<String>,
    private val state: RadioUiState,
    private val pick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // items[index] throws if index is out of range, so the caller's item count must equal
        // items.size.
        val genre = items[index]
        FilterTab(label = stringResource(genreLabel(genre)), count = null, isSelected = state.genre == genre) {
            pick(genre)
        }
    }
}
