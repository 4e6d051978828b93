/*
 * Draws the player overlay's previous icon as a text glyph.
 */
package com.telnelix.tv.ui

import androidx.compose.runtime.Composable

@Composable
internal fun PreviousGlyph() = Glyph("‹")
