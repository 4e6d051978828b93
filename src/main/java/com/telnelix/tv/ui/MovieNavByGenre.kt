package com.telnelix.tv.ui

import androidx.compose.runtime.MutableState

// Navigates to the given genre and clears the search query.
class NavByGenre(
    private val genre: String,
    private val nav: MutableState<MovieNav>,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Only genre is passed by name; every other MovieNav field takes its default.
        nav.value = MovieNav(genre = genre)
        query.value = ""
    }
}
