package com.telnelix.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** One button on the bottom bar. [glyph] draws its icon at a given tint and size. */
internal class BarControl(
    val name: String,
    val isOn: Boolean = false,
    val onClick: () -> Unit,
    val glyph: @Composable (tint: Color, size: Dp) -> Unit,
)
