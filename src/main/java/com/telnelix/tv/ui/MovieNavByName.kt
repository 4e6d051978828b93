package com.telnelix.tv.ui

import androidx.compose.runtime.MutableState

// Navigates to the given name and clears the search query.
class NavByName(
    private val name: String,
    private val nav: MutableState<MovieNav>,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Builds a new MovieNav from the name alone, so other fields take their defaults.
        nav.value = MovieNav(name)
        query.value = ""
    }
}
