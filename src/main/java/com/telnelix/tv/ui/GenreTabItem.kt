package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * One tab of the movies genre row: shows the genre's label and, when clicked, applies
 * that genre as the filter.
 */
class GenreTabItem(
    private val items: List<String>,
    private val genreLabel: (String) -> String,
    private val nav: MutableState<MovieNav>,
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val genre = items[index]
        val label = genreLabel(genre)
        // Keyed on genre, so the click action is rebuilt only when this slot shows a different
        // genre.
        val onClick = remember(genre) { NavByGenre(genre, nav, query) }
        // These tabs are never marked selected and never take default focus.
        FilterTab(
            label = label,
            count = null,
            isSelected = false,
            onClick = onClick,
        )
    }
}
