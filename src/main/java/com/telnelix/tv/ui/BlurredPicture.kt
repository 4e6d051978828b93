/*
 * Loads a picture through Coil at a small fixed size, blurs it with BlurTransformation and
 * crossfades it in. The picture is drawn dimmed by alpha and fills its space.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Shows [url] downscaled, box-blurred by [blurRadius] and drawn at
 * [alpha], filling the available space.
 */
@Composable
fun BlurredPicture(
    url: String,
    modifier: Modifier = Modifier,
    alpha: Float = 1f,
    blurRadius: Int = SOFT_BLUR,
    scale: ContentScale = ContentScale.Crop,
) {
    val context = LocalContext.current
    // Keyed on url and blurRadius only, so changing alpha or scale reuses the same request.
    val request = remember(url, blurRadius) {
        ImageRequest.Builder(context)
            .data(url)
            .size(BLUR_WIDTH, BLUR_HEIGHT)
            .transformations(BlurTransformation(blurRadius))
            .crossfade(BLUR_FADE_MS)
            .build()
    }

    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = modifier.fillMaxSize().alpha(alpha),
        contentScale = scale,
    )
}

/**
 * SOFT_BLUR is the default radius; DEEP_BLUR is the other preset offered to callers.
 */
const val SOFT_BLUR = 1

const val DEEP_BLUR = 4

private const val BLUR_WIDTH = 240
private const val BLUR_HEIGHT = 360

/** Crossfade duration in milliseconds. */
private const val BLUR_FADE_MS = 400
