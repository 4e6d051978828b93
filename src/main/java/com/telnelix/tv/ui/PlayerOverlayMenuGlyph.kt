package com.telnelix.tv.ui

import androidx.compose.runtime.Composable

/**
 * Menu shown as a single text character through Glyph.
 */
@Composable
private fun MenuGlyph() = Glyph("≡")
