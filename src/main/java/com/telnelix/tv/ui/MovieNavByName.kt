package com.telnelix.tv.ui

import androidx.compose.runtime.MutableState

// Navigates to the given provider and clears the search query.
class NavByName(
    private val provider: String,
    private val nav: MutableState<MovieNav>,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Builds a new MovieNav from the provider alone, so other fields take their defaults.
        nav.value = MovieNav(provider)
        query.value = ""
    }
}
