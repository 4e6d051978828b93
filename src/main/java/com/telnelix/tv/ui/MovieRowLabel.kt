package com.telnelix.tv.ui

import androidx.compose.runtime.Composable
import com.telnelix.tv.domain.MovieRowView

// Label shown for a row of movies.
internal val movieRowLabel: @Composable (MovieRowView) -> String = { rowLabel(it) }
