/*
 * Bundles four Compose colors with a dark-mode flag; as a data class, palettes compare by value
 * and copy() derives variants.
 */
package com.telnelix.tv.ui

import androidx.compose.ui.graphics.Color

data class TvColors(
    val isDark: Boolean,
    val screen: Color,
    val line: Color,
    val ink: Color,
    val muted: Color
)
