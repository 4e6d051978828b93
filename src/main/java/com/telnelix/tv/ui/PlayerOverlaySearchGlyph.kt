/*
 * Draws a magnifier on a Canvas with every measure a fraction of the smaller side, so it scales
 * with the modifier's size. The overload without arguments fixes the colour to white and the size
 * to GLYPH_ICON_SIZE for the player overlay.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
internal fun SearchGlyph(): Unit = SearchGlyph(color = Color.White,
    modifier = Modifier.size(GLYPH_ICON_SIZE))

/** A magnifier: a ring with a handle towards the lower right. */
@Composable
internal fun SearchGlyph(color: Color, modifier: Modifier = Modifier.size(16.dp)) {
    Canvas(modifier) {
        val w = size.minDimension
        val stroke = w * 0.12f
        val r = w * 0.3f
        // With w = 100 the stroke is 12, the radius 30 and the centre (42, 42).
        val c = Offset(w * 0.42f, w * 0.42f)
        drawCircle(color, r, c, style = Stroke(stroke))
        // The handle starts at 0.7r on each axis, about 0.99r from the centre, so it meets the
        // ring. With w = 100 it runs from (63, 63) to (90, 90).
        drawLine(color, Offset(c.x + r * 0.7f, c.y + r * 0.7f), Offset(w * 0.9f, w * 0.9f), stroke, StrokeCap.Round)
    }
}
