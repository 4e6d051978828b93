package com.telnelix.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Search and add buttons of the movie top bar; they open the search or the add dialog.
@Composable
fun RowScope.MovieTopBarActions(
    isSearchOpen: MutableState<Boolean>,
    isAdding: MutableState<Boolean>,
) {
    // remember without keys keeps one lambda per call site, so each button gets the same instance
    // on every recomposition.
    SearchButton(remember { { isSearchOpen.value = true } })
    AddButton(remember { { isAdding.value = true } })
}
