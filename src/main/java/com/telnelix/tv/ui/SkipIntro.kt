/*
 * Shows a timed "Skip intro" pill over the player while the position is inside a channel's intro,
 * and draws its icon. SkipIntroOverlay derives inIntro from the position and the channel's skip
 * data. It runs a single ten-second countdown in an Animatable and marks the pill expired when the
 * countdown finishes; leaving the intro clears that mark. While the pill shows, the same jump
 * lambda is both stored on the PageFilm and used as the press action.
 */
package com.telnelix.tv.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp
import com.telnelix.tv.data.Channel
import com.telnelix.tv.domain.introEnd
import com.telnelix.tv.domain.isInIntro
import kotlin.math.ceil

/**
 * "Skip intro" pill, shown bottom-end while playback is inside the channel's
 * intro. A 10-second countdown runs once per intro; when it expires the pill
 * stays spent until playback leaves the intro. While it shows, it registers
 * its jump via [PageFilm.setJump].
 */
@Composable
fun BoxScope.SkipIntroOverlay(title: Channel, film: PageFilm, position: Double) {
    val skip = title.skipIntro
    val inIntro = isInIntro(position, skip)
    // The pill stays "spent" after expiry until playback leaves the intro.
    var expired by remember(title.id) { mutableStateOf(false) }
    // Runs again on every change of inIntro, but only the false case does anything.
    LaunchedEffect(inIntro) {
        if (!inIntro) expired = false // reset for this channel's next play-through
    }

    // Keyed by title.id, so a new channel starts from a fresh value; 1f stands for the full ten
    // seconds.
    val countdown = remember(title.id) { Animatable(1f) }
    // When expired turns true, this effect restarts and returns at once. If playback leaves the
    // intro mid-countdown, the coroutine is cancelled before expired is set.
    LaunchedEffect(inIntro, expired) {
        if (!inIntro || expired) return@LaunchedEffect
        // A cancelled earlier run can leave the value partway, so it is reset to full before
        // animating.
        countdown.snapTo(1f)
        countdown.animateTo(0f, tween(10_000, easing = LinearEasing))
        // Reached only when the ten-second animation completes without cancellation.
        expired = true
    }

    // Without skip data the jump lambda does nothing, so the pill stays hidden.
    val shown = inIntro && !expired && skip != null
    // Remembered so its identity stays stable across recompositions, which the identity check in
    // onDispose relies on.
    val jump = remember(skip, film) {
        {
            skip?.let { film.seekTo(introEnd(it)) }
            Unit
        }
    }
    // Registered only while the pill shows
    DisposableEffect(shown) {
        // When shown is false nothing is registered, and the previous run's onDispose has already
        // cleared it.
        if (shown) film.jump = jump
        onDispose {
            // Clears the slot only if it still holds this lambda, so a jump registered elsewhere
            // in the meantime is not removed.
            if (film.jump === jump) film.jump = null
        }
    }

    AnimatedVisibility(
        visible = shown,
        enter = fadeIn() + slideInHorizontally(initialOffsetX = { it / 3 }),
        exit = fadeOut(),
        // Bottom-end band
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(end = 28.dp, bottom = 140.dp),
    ) {
        Pressable(onClick = jump, focusScale = 1.06f) {
            // Horizontal breathing room for the focus ring
            Row(
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .clip(CircleShape)
                    .background(
                        Color.Black.copy(alpha = 0.5f),
                        CircleShape,
                    )
                    .padding(start = 16.dp, end = 20.dp, top = 11.dp, bottom = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SkipArrows()
                // The number after this label is ceil(value * 10). For example, 0.95 gives 10 and
                // 0.05 gives 1, and reaching 0 sets expired, which hides the pill.
                Text(
                    text = "Skip intro",
                    color = Color.White,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                )
                // Seconds remaining, 10 → 1
                Text(
                    text = ceil(countdown.value * 10f).toInt().toString(),
                    color = yellow,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/** White ">>|" — two right-pointing arrowheads then the end-of-track bar */
@Composable
private fun SkipArrows() {
    Canvas(Modifier.size(width = 22.dp, height = 16.dp)) {
        val h = size.height
        // Each arrowhead spans 42% of the width, and its tip sits at mid-height.
        val arrowWidth = size.width * 0.42f
        fun triangle(dx: Float): Path = Path().apply {
            moveTo(dx, 0f)
            lineTo(arrowWidth + dx, h / 2f)
            lineTo(dx, h)
            close()
        }
        drawPath(triangle(0f), Color.White)
        // The second arrowhead starts at 90% of the first one's width, so the two overlap
        // slightly. It ends at about 80% of the width, leaving room for the bar drawn 1.5px in
        // from the right edge.
        drawPath(triangle(0.9f * arrowWidth), Color.White)
        drawLine(
            color = Color.White,
            start = Offset(size.width - 1.5f, 0f),
            end = Offset(size.width - 1.5f, h),
            strokeWidth = 3f,
        )
    }
}
