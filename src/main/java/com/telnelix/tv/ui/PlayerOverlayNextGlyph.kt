/*
 * Draws the player overlay's next icon as a text glyph.
 */
package com.telnelix.tv.ui

import androidx.compose.runtime.Composable

@Composable
internal fun NextGlyph() = Glyph("›")
