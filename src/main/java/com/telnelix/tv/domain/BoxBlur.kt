package com.telnelix.tv.domain

/** Three passes of a box blur approximate a Gaussian closely enough. */
private const val PASSES = 3

/**
 * A separable box blur over a packed ARGB pixel array, [PASSES] times.
 *
 * Separable (a horizontal pass then a vertical pass) so the work is linear in
 * the radius rather than quadratic.
 *
 * Pure and pixel-array based, and it carries the alpha channel too.
 */
fun boxBlur(pixels: IntArray, width: Int, height: Int, radius: Int): IntArray {
    require(pixels.size == width * height) { "pixels do not match $width x $height" }
    // Always works on a copy, so the caller's array is never changed, even on the early return.
    var current = pixels.copyOf()
    // A radius below 1 or an empty image returns the copy unblurred.
    if (radius < 1 || width == 0 || height == 0) return current
    val scratch = IntArray(current.size)
    repeat(PASSES) {
        blurLines(current, scratch, width, height, radius, across = true)
        // The vertical pass writes back into current, so after each round current holds the result
        // and scratch can be reused.
        blurLines(scratch, current, width, height, radius, across = false)
    }
    return current
}

/** The index of the pixel [line] along one axis, at [pos] along it, clamped to the edge. */
private fun at(size: Int, across: Boolean, line: Int, width: Int, pos: Int): Int {
    // Out-of-range positions repeat the edge pixel, so the border is not darkened by missing
    // pixels.
    val clamped = pos.coerceIn(0, size - 1)
    return if (across) line * width + clamped else line + clamped * width
}

/** One directional pass of the running-sum blur: a line per row when [across], per column otherwise. */
private fun blurLines(
    from: IntArray,
    to: IntArray,
    width: Int,
    height: Int,
    radius: Int,
    across: Boolean,
) {
    val lines = if (across) height else width
    val axis = if (across) width else height
    // For example, radius 2 averages 5 pixels.
    val span = 2 * radius + 1
    for (line in 0 until lines) {
        var a = 0; var r = 0; var g = 0; var b = 0
        for (p in -radius..radius) {
            val pixel = from[at(axis, across, line, width, p)]
            // The unsigned shift keeps alpha in 0..255 instead of turning negative.
            a += pixel ushr 24; r += (pixel shr 16) and 0xFF
            g += (pixel shr 8) and 0xFF; b += pixel and 0xFF
        }
        for (pos in 0 until axis) {
            to[at(axis, across, line, width, pos)] =
                ((a / span) shl 24) or ((r / span) shl 16) or ((g / span) shl 8) or (b / span)
            // Slide the window: drop the pixel leaving the left, add the one entering the right.
            val out = from[at(axis, across, line, width, pos - radius)]
            // This can pass the end of the line. Clamping makes it the last pixel.
            val inn = from[at(axis, across, line, width, pos + radius + 1)]
            a += (inn ushr 24) - (out ushr 24)
            r += ((inn shr 16) and 0xFF) - ((out shr 16) and 0xFF)
            g += ((inn shr 8) and 0xFF) - ((out shr 8) and 0xFF)
            b += (inn and 0xFF) - (out and 0xFF)
        }
    }
}
