package com.telnelix.tv.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Calls the parameterised SearchGlyph overload, fixing white at GLYPH_ICON_SIZE.
 */
@Composable
private fun SearchGlyph() = SearchGlyph(color = Color.White,
    modifier = Modifier.size(GLYPH_ICON_SIZE))
