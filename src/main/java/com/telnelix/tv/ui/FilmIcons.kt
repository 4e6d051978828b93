package com.telnelix.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Film-player glyphs — pure vector drawings on a 24×24 design grid so they scale
 * with whatever size the caller asks for.
 */

/** Design-grid size every glyph is authored in. */
private const val GRID = 24f

/** Where the wind arc starts, in degrees. */
private const val WIND_START_DEG = -70f

/** How far the wind arc sweeps, in degrees. */
private const val WIND_SWEEP_DEG = 300f

/** How far the "10" label is pushed down, as a share of the icon size. */
private const val WIND_TEXT_DROP = 0.08f

/** Font size of the "10" label, as a share of the icon size. */
private const val WIND_TEXT_SHARE = 0.3f

/**
 * [icon] drawn at [iconSize], filled/stroked with [color]. The ±10 s seek glyphs overlay
 * their number; [modifier] is sized to [iconSize].
 */
@Composable
fun FilmIconView(
    icon: FilmIcon,
    color: Color,
    iconSize: Dp,
    modifier: Modifier = Modifier,
) {
    when (icon) {
        FilmIcon.BACK_10, FilmIcon.FORWARD_10 -> {
            val mirrored = icon == FilmIcon.FORWARD_10
            Box(
                modifier = modifier.size(iconSize),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(Modifier.fillMaxSize()) {
                    if (mirrored) {
                        // This flips horizontally about the centre, so the forward glyph reuses
                        // the back drawing. The "10" label sits outside this transform and is
                        // never mirrored.
                        withTransform({ scale(scaleX = -1f, scaleY = 1f, pivot = center) }) {
                            drawWind(color)
                        }
                    } else {
                        drawWind(color)
                    }
                }
                // The label comes after the Canvas in the Box, so it paints on top of the arc.
                Text(
                    text = "10",
                    color = color,
                    fontSize = with(LocalDensity.current) { (iconSize * WIND_TEXT_SHARE).toSp() },
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.padding(top = iconSize * WIND_TEXT_DROP),
                )
            }
        }
        else -> Canvas(modifier = modifier.size(iconSize)) {
            // One grid unit is the canvas's shorter side divided by 24. For example, a 48 px
            // canvas gives u = 2, so grid point 12 lands at 24 px. On a non-square canvas the
            // glyph fills the top-left square and is not centred.
            val u = size.minDimension / GRID
            when (icon) {
                // Filled right-pointing triangle — reads as "play" at any size.
                FilmIcon.PLAY -> drawPath(polygon(u, 7f to 4.5f, 20f to 12f, 7f to 19.5f), color)
                // Two solid bars.
                FilmIcon.PAUSE -> {
                    // The bars span x 6–10 and 14–18, which is symmetric about grid column 12.
                    drawRoundRect(color, topLeft = Offset(6f * u, 4.5f * u),
                        size = Size(4f * u, 15f * u), cornerRadius = CornerRadius(u))
                    drawRoundRect(color, topLeft = Offset(14f * u, 4.5f * u),
                        size = Size(4f * u, 15f * u), cornerRadius = CornerRadius(u))
                }
                // Bar on the left with a triangle pointing at it.
                FilmIcon.PREVIOUS -> {
                    drawRoundRect(color, topLeft = Offset(5f * u, 5f * u),
                        size = Size(2.4f * u, 14f * u), cornerRadius = CornerRadius(u))
                    drawPath(polygon(u, 19f to 5f, 19f to 19f, 8.5f to 12f), color)
                }
                // Triangle pointing at a bar on the right.
                FilmIcon.NEXT -> {
                    // This bar and triangle mirror PREVIOUS about column 12. For example, the
                    // 16.6–19 bar mirrors 5–7.4.
                    drawRoundRect(color, topLeft = Offset(16.6f * u, 5f * u),
                        size = Size(2.4f * u, 14f * u), cornerRadius = CornerRadius(u))
                    drawPath(polygon(u, 5f to 5f, 5f to 19f, 15.5f to 12f), color)
                }
                // Outlined star.
                FilmIcon.STAR -> drawPath(star(u), color,
                    style = Stroke(width = 1.8f * u, join = StrokeJoin.Round))
                // Filled star.
                FilmIcon.STAR_ON -> drawPath(star(u), color)
                // Magnifying glass: ring plus handle.
                FilmIcon.SEARCH -> {
                    drawCircle(color, radius = 6f * u, center = Offset(10.5f * u, 10.5f * u),
                        style = Stroke(width = 2.2f * u))
                    drawLine(color, start = Offset(15f * u, 15f * u), end = Offset(20.5f * u, 20.5f * u),
                        strokeWidth = 2.4f * u, cap = StrokeCap.Round)
                }
                // Four L-ticks sitting in the corners.
                FilmIcon.FILL -> drawCorners(color, u, inward = false)
                // Four L-ticks turned inward.
                FilmIcon.FIT -> drawCorners(color, u, inward = true)
                // Three stacked server units, each with a status dot.
                FilmIcon.SERVERS -> {
                    for (top in listOf(3.5f, 9.75f, 16f)) {
                        drawRoundRect(color, topLeft = Offset(3.5f * u, top * u),
                            size = Size(17f * u, 4.5f * u), cornerRadius = CornerRadius(1.2f * u),
                            style = Stroke(width = 1.8f * u))
                        // Units are 6.25 apart. The dot's y adds half of the 4.5 unit height, so
                        // it sits at each unit's vertical middle.
                        drawCircle(color, radius = 1.1f * u, center = Offset(7f * u, (top + 2.25f) * u))
                    }
                }
                // Caption box with two lines of text.
                FilmIcon.SUBTITLES -> {
                    drawRoundRect(color, topLeft = Offset(2.5f * u, 4.5f * u),
                        size = Size(19f * u, 15f * u), cornerRadius = CornerRadius(2.5f * u),
                        style = Stroke(width = 2f * u))
                    drawLine(color, start = Offset(6f * u, 10.5f * u), end = Offset(9f * u, 10.5f * u),
                        strokeWidth = 2f * u, cap = StrokeCap.Round)
                    drawLine(color, start = Offset(11.5f * u, 10.5f * u), end = Offset(18f * u, 10.5f * u),
                        strokeWidth = 2f * u, cap = StrokeCap.Round)
                    drawLine(color, start = Offset(6f * u, 14.5f * u), end = Offset(13f * u, 14.5f * u),
                        strokeWidth = 2f * u, cap = StrokeCap.Round)
                    drawLine(color, start = Offset(15.5f * u, 14.5f * u), end = Offset(18f * u, 14.5f * u),
                        strokeWidth = 2f * u, cap = StrokeCap.Round)
                }
                // Bulleted list.
                FilmIcon.EPISODES -> {
                    for (yPos in listOf(5.5f, 11f, 16.5f)) {
                        // The dot and its line share this y, giving rows at 6.5, 12 and 17.5.
                        val y = (yPos + 1f) * u
                        drawCircle(color, radius = 1.2f * u, center = Offset(4.8f * u, y))
                        drawLine(color, start = Offset(9f * u, y), end = Offset(20.5f * u, y),
                            strokeWidth = 2f * u, cap = StrokeCap.Round)
                    }
                }
                // ×-mark (close sheet).
                FilmIcon.CLOSE -> {
                    drawLine(color, start = Offset(5.5f * u, 5.5f * u), end = Offset(18.5f * u, 18.5f * u),
                        strokeWidth = 2.3f * u, cap = StrokeCap.Round)
                    drawLine(color, start = Offset(18.5f * u, 5.5f * u), end = Offset(5.5f * u, 18.5f * u),
                        strokeWidth = 2.3f * u, cap = StrokeCap.Round)
                }
                // Handled by the outer branch above; never routed into here.
                FilmIcon.BACK_10, FilmIcon.FORWARD_10 -> Unit
            }
        }
    }
}

/** The "spins ±10 seconds" wind glyph: a 300° arc with an arrow-head, mirrorable. */
private fun DrawScope.drawWind(color: Color) {
    val u = size.minDimension / GRID
    val center = Offset(12f * u, 13f * u)
    val radius = 8f * u
    // 300° arc left open at the top, where the head sits.
    val topLeft = Offset(center.x - radius, center.y - radius)
    drawArc(
        color = color, startAngle = WIND_START_DEG, sweepAngle = WIND_SWEEP_DEG, useCenter = false,
        topLeft = topLeft, size = Size(radius * 2, radius * 2),
        style = Stroke(width = 2f * u, cap = StrokeCap.Round),
    )
    // Arrow-head at the arc's start (pointing against the sweep direction), drawn as a triangle.
    val startRad = WIND_START_DEG * PI.toFloat() / 180f
    // At -70°, cos ≈ 0.342 and sin ≈ -0.940, so the tip lands near (14.74, 5.48) in grid units, at
    // the gap's right edge.
    val tip = Offset(
        center.x + cos(startRad) * radius,
        center.y + radius * sin(startRad),
    )
    // Tangent direction (decreasing sweep) for the head's orientation.
    val tangent = Offset(sin(startRad), -cos(startRad))
    val normal = Offset(-tangent.y, tangent.x)
    val head = Path().apply {
        // The apex sits 3.2 units ahead of the arc end. The base runs 3 units to each side across
        // the stroke, which is wider than the 2-unit line.
        moveTo(tip.x + tangent.x * 3.2f * u, tip.y + tangent.y * 3.2f * u)
        lineTo(tip.x + normal.x * 3.0f * u, tip.y + normal.y * 3.0f * u)
        lineTo(tip.x - normal.x * 3.0f * u, tip.y - normal.y * 3.0f * u)
        close()
    }
    drawPath(head, color)
}

/** Four L-shaped corner ticks; [inward] moves each tick's vertex in by one arm length. */
private fun DrawScope.drawCorners(color: Color, u: Float, inward: Boolean) {
    val near = 4f * u
    val far = 20f * u
    val arm = 5.5f * u
    val w = 2.2f * u
    for (corner in listOf(
        Offset(near, near), Offset(far, near), Offset(near, far), Offset(far, far),
    )) {
        // The signs point each arm toward the icon centre. The exact float comparison holds
        // because every corner is built from near and far themselves.
        val sx = if (corner.x == near) 1f else -1f
        val sy = if (corner.y == near) 1f else -1f
        // The inward variant puts the vertex inside, with the arms reaching back out to the corner lines.
        val tip = if (inward) Offset(corner.x + sx * arm, corner.y + sy * arm)
        else corner
        val h = if (inward) Offset(corner.x, tip.y) else Offset(corner.x + sx * arm, corner.y)
        val v = if (inward) Offset(tip.x, corner.y) else Offset(corner.x, corner.y + sy * arm)
        drawLine(color, tip, h, strokeWidth = w, cap = StrokeCap.Round)
        drawLine(color, tip, v, strokeWidth = w, cap = StrokeCap.Round)
    }
}

private fun polygon(u: Float, vararg points: Pair<Float, Float>): Path =
    Path().apply {
        // The first point starts the outline, and close() joins the last point back to it.
        points.forEachIndexed { i, (x, y) ->
            if (i == 0) moveTo(x * u, y * u) else lineTo(x * u, y * u)
        }
        close()
    }

private const val STAR_POINTS = 5

/** Star outline alternating outer and inner radii, starting at the top. */
private fun star(u: Float): Path {
    val outer = 9.5f
    val inner = 4f
    val cx = 12f
    // The top tip reaches y = 12.8 - 9.5 = 3.3, and the lower tips reach about 12.8 + 9.5·sin 54°
    // ≈ 20.5. That spans the grid roughly evenly.
    val cy = 12.8f
    val path = Path()
    // There are ten vertices 36° apart, starting at -90° (straight up). Even indices take the
    // outer radius.
    for (i in 0 until STAR_POINTS * 2) {
        val r = (if (i % 2 == 0) outer else inner) * u
        val angle = (i * 180f / STAR_POINTS - 90f) * PI.toFloat() / 180f
        val px = cx * u + cos(angle) * r
        val py = cy * u + r * sin(angle)
        if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
    }
    return path.apply { close() }
}
