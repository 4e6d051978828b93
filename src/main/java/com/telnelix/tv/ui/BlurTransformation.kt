/*
 * Copies the bitmap's pixels into an int array, box-blurs them with the given radius through
 * boxBlur, and returns a new ARGB_8888 bitmap. Inputs in other configs are first copied to
 * ARGB_8888.
 */
package com.telnelix.tv.ui

import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation
import com.telnelix.tv.domain.boxBlur

/** Box-blurs the decoded bitmap with [radius], as ARGB_8888. */
internal class BlurTransformation(private val radius: Int) : Transformation {

    /**
     * The radius is in the key, so blurs with different radii are cached apart.
     */
    override val cacheKey = "box-blur-$radius"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        val width = input.width
        val height = input.height
        // One packed int per pixel, row by row.
        val pixels = IntArray(width * height)
        val source = if (input.config == Bitmap.Config.ARGB_8888) {
            input
        } else {
            input.copy(Bitmap.Config.ARGB_8888, false)
        }
        source.getPixels(pixels, 0, width, 0, 0, width, height)

        val blurred = boxBlur(pixels, width, height, radius)
        return Bitmap.createBitmap(blurred, width, height, Bitmap.Config.ARGB_8888)
    }
}
