package com.telnelix.tv.ui

import com.telnelix.tv.domain.AddError
import com.telnelix.tv.domain.MoviesView

/** UI state of the movies screen; starts out loading with an empty view. */
data class MoviesUiState(
    val isLoading: Boolean = true,
    val hasFailed: Boolean = false,
    val view: MoviesView = MoviesView(null, emptyList()),
    val isAdding: Boolean = false,
    val addError: AddError? = null,
)
