package com.telnelix.tv.domain

// How much of a logo's visible pixels must be light. A light wordmark is mostly
// near-white strokes on a transparent background, so a high share is required.
private const val MIN_LIGHT_SHARE = 0.85

// How much of a logo's visible pixels must be clearly dark. A dark wordmark is
// near-black strokes on a transparent background, so its visible pixels are
// mostly very dark and achromatic — the mirror image of a light logo.
private const val MIN_DARK_SHARE = 0.60

// Minimum share of transparent pixels to treat a logo as "transparent
// background with an art on top" rather than a solid frame.
private const val MIN_TRANSPARENT_SHARE = 0.15

// Luminance (Rec. 709) at or above which a pixel counts as "light".
private const val LIGHT_LUMA = 215.0

// Luminance at or below which a pixel counts as "dark".
private const val DARK_LUMA = 70.0

// Greys/blacks within this RGB channel spread count as part of a dark wordmark,
// so anti-aliased edges between near-black and transparent still read as dark.
private const val MAX_GREY_CHROMA = 48

// A pixel is only counted when it is opaque enough to actually be glyph ink.
private const val VISIBLE_ALPHA = 128

/**
 * True when [argb] has enough transparent pixels and at least [minShare] of its visible
 * pixels satisfy [isTone], which receives each pixel's luma and channel spread.
 */
private inline fun isToneOnTransparent(
    argb: IntArray,
    minShare: Double = MIN_LIGHT_SHARE,
    isTone: (luma: Double, chroma: Int) -> Boolean,
): Boolean {
    // An empty array is refused here, because the transparency share below would otherwise divide
    // by zero.
    if (argb.isEmpty()) return false
    var visible = 0
    var matching = 0
    for (pixel in argb) {
        // ushr keeps alpha in 0..255; shr would sign-extend, making opaque pixels negative and so
        // always skipped as invisible.
        val a = pixel ushr 24
        if (a < VISIBLE_ALPHA) continue
        visible++
        val r = (pixel shr 16) and 0xFF
        val g = (pixel shr 8) and 0xFF
        val b = pixel and 0xFF
        val maxC = maxOf(r, maxOf(g, b))
        val minC = minOf(r, minOf(g, b))
        // Chroma is the spread between the largest and smallest channel, 0 for pure grey. For
        // example, white (255,255,255) has luma 255 and chroma 0.
        if (isTone(0.2126 * r + 0.7152 * g + 0.0722 * b, maxC - minC)) matching++
    }
    // For example, 100 pixels with 80 visible gives a share of 0.20, which passes
    // MIN_TRANSPARENT_SHARE.
    val transparentShare = 1.0 - visible.toDouble() / argb.size
    // Without visible > 0, a fully transparent image would pass, since 0 >= 0 * minShare.
    return visible > 0 &&
        transparentShare >= MIN_TRANSPARENT_SHARE &&
        matching.toDouble() >= visible * minShare
}

/**
 * True when [argb] is a transparent-background logo whose visible pixels are
 * predominantly light — a light wordmark.
 *
 * Judging by the pixels themselves is what tells a light wordmark ([isDarkOnTransparent]'s
 * opposite) from a dark one. Solid colour frames (too little transparency) are refused.
 */
fun isLightOnTransparent(argb: IntArray): Boolean =
    isToneOnTransparent(argb) { luma, _ -> luma >= LIGHT_LUMA }

/**
 * True when [argb] is a transparent-background logo whose visible pixels are
 * predominantly dark — a dark wordmark.
 *
 * This is the mirror of [isLightOnTransparent]: same transparency test, but the
 * visible pixels must be dark AND nearly achromatic (grey/black, not a dark
 * colour).
 */
fun isDarkOnTransparent(argb: IntArray): Boolean =
    isToneOnTransparent(argb, MIN_DARK_SHARE) { luma, chroma ->
        luma <= DARK_LUMA && chroma <= MAX_GREY_CHROMA
    }
