/*
 * Draws the movie top bar's Back, Search and Add icons as strokes on a Compose Canvas, each one a
 * composable lambda that takes a focused flag. Each glyph sits in a 44dp box with padding and
 * scales a 24-unit grid by s, so its coordinates stay proportional to the box. Focused glyphs use
 * FocusInk and the others use Ink at 85% alpha. Back goes through IconGlyph with the BACK value,
 * while Search and Add draw inline.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Suppress("FunctionName")
private object MovieTopBarLambdas {
    internal val backGlyph: @Composable (Boolean) -> Unit = { focused ->
        IconGlyph(focused, MovieTopBarGlyphs.BACK, "Back")
    }
    internal val searchGlyph: @Composable (Boolean) -> Unit = { focused ->
        val c = if (focused) FocusInk else Ink.copy(alpha = 0.85f)
        Canvas(
            Modifier
                .size(44.dp)
                .padding(10.dp)
                .semantics { contentDescription = "Search" },
        ) {
            // 44dp minus 10dp padding per side leaves 24dp, so s is one dp in pixels.
            val s = size.minDimension / 24f
            // The handle starts about 7.8 units from the ring's centre, inside the stroke that
            // spans 5.8 to 8.2, so ring and handle join.
            drawCircle(c, 7f * s, Offset(10f * s, 10f * s), style = Stroke(2.4f * s))
            drawLine(c, Offset(15.5f * s, 15.5f * s), Offset(22f * s, 22f * s), strokeWidth = 2.8f * s, cap = StrokeCap.Round)
        }
    }
    internal val addGlyph: @Composable (Boolean) -> Unit = { focused ->
        val c = if (focused) FocusInk else Ink.copy(alpha = 0.85f)
        Canvas(
            Modifier
                .size(44.dp)
                .padding(11.dp)
                .semantics { contentDescription = "Add" },
        ) {
            // Padding of 11dp leaves 22dp, so s is about 0.92dp and the plus draws slightly
            // smaller than Search.
            val s = size.minDimension / 24f
            // The two 18-unit bars cross at the grid centre (12, 12).
            drawLine(c, Offset(12f * s, 3f * s), Offset(12f * s, 21f * s), strokeWidth = 2.8f * s, cap = StrokeCap.Round)
            drawLine(c, Offset(3f * s, 12f * s), Offset(21f * s, 12f * s), strokeWidth = 2.8f * s, cap = StrokeCap.Round)
        }
    }
}

/** The glyphs the top bar draws itself. */
private enum class MovieTopBarGlyphs { BACK }

/** A drawn top-bar glyph on the same 24-unit grid as Search and Add: BACK is a chevron pointing left. */
@Composable
private fun IconGlyph(focused: Boolean, glyph: MovieTopBarGlyphs, label: String) {
    val c = if (focused) FocusInk else Ink.copy(alpha = 0.85f)
    Canvas(Modifier.size(44.dp).padding(10.dp).semantics { contentDescription = label }) {
        val s = size.minDimension / 24f
        if (glyph == MovieTopBarGlyphs.BACK) {
            // The two strokes meet at (7, 12), the chevron's tip.
            drawLine(c, Offset(15f * s, 4f * s), Offset(7f * s, 12f * s), strokeWidth = 2.8f * s, cap = StrokeCap.Round)
            drawLine(c, Offset(7f * s, 12f * s), Offset(15f * s, 20f * s), strokeWidth = 2.8f * s, cap = StrokeCap.Round)
        }
    }
}
