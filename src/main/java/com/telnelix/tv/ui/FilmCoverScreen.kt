/*
 * Shows a full-screen movie cover for one title and hands playback or episode choice back to the
 * caller through callbacks. The poster box takes focus on entry and on each title change. It
 * filters remote key presses, and when selected it runs onPlay. For titles with seasons, a Menu
 * press or the episodes button sets the local episodesOpen flag. That flag shows a dismissible
 * EpisodesPanel and makes Back close the panel instead of leaving the screen. The panel stays
 * hidden unless onEpisodeSelected is supplied, so callers without it get a plain play-only cover.
 */
package com.telnelix.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telnelix.tv.R
import com.telnelix.tv.data.Channel
import com.telnelix.tv.domain.currentEpisode
import com.telnelix.tv.domain.episodeLabel
import com.telnelix.tv.domain.hasSeasons

/** Alpha of the full-bleed blurred backdrop behind the cover. */
private const val BACKDROP_ALPHA = 0.4f

/** Poster height as a share of the available height. */
private const val POSTER_HEIGHT_SHARE = 0.62f

/** Poster aspect (width / height). */
private const val POSTER_RATIO = 2f / 3f

/** Arrow keys swallowed on the poster so focus stays on it. */
private val ARROWS = setOf(
    Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight,
)

/**
 * Movie cover that opens movie playback: poster with a play glyph over a
 * blurred backdrop, and the title below. Titles with seasons ([hasSeasons])
 * also get an episodes button and an episode list panel.
 */
@Composable
fun FilmCoverScreen(
    title: Channel,
    onPlay: () -> Unit,
    onBack: () -> Unit,
    onEpisodeSelected: ((Channel) -> Unit)? = null,
) {
    val playFocus = remember { FocusRequester() }
    // Both conditions must hold, so a title with seasons but no callback behaves like a plain
    // movie and gets no Menu shortcut, down-arrow passthrough or episodes button.
    val hasEpisodes = hasSeasons(title) && onEpisodeSelected != null
    // Keyed on title.id, so switching to another title recreates the flag and the panel starts
    // closed.
    var episodesOpen by remember(title.id) { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }
    // Recomputed only when the id or the vertical logo changes, not on every recomposition
    // triggered by focus or panel state.
    val backdrop = remember(title.id, title.logoV) { logoUrl(title) }

    BackHandler { onBack() }
    // Registered after the unconditional handler, so while the panel is open this one takes the
    // back press and only closes the panel. When the panel is closed it is disabled, and back
    // reaches onBack.
    BackHandler(enabled = episodesOpen) { episodesOpen = false }
    // Runs once per title id, putting initial remote focus on the poster so a single select press
    // starts playback.
    LaunchedEffect(title.id) { playFocus.requestFocus() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        BlurredPicture(
            url = backdrop,
            modifier = Modifier.fillMaxSize(),
            alpha = BACKDROP_ALPHA,
        )

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Box(
                modifier = Modifier
                    // Poster sized by height, width follows from the aspect ratio.
                    .fillMaxHeight(POSTER_HEIGHT_SHARE)
                    .aspectRatio(POSTER_RATIO)
                    .focusRequester(playFocus)
                    .onFocusChanged { focused = it.isFocused }
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        when {
                            hasEpisodes && event.key == Key.Menu -> {
                                episodesOpen = true
                                true
                            }
                            // With episodes, down is left unconsumed so focus can move to the
                            // episodes button below the poster. Without episodes, down falls into
                            // the next branch and is swallowed.
                            hasEpisodes && event.key == Key.DirectionDown -> false
                            // Up, left, right, and down when there are no episodes are consumed so
                            // focus cannot leave the poster.
                            event.key in ARROWS -> true
                            else -> false
                        }
                    }
                    .clip(RoundedCornerShape(12.dp))
                    .border(
                        width = if (focused) 4.dp else 0.dp,
                        color = if (focused) yellow else Color.Transparent,
                        shape = RoundedCornerShape(12.dp),
                    )
                    .clickable(
                        onClickLabel = stringResource(R.string.movies_play),
                        onClick = onPlay,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                MovieCover(title, Modifier.fillMaxSize())
                PlayGlyph(focused)
            }

            Text(
                text = title.name,
                modifier = Modifier.padding(horizontal = 48.dp),
                style = MaterialTheme.typography.headlineSmall,
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (hasEpisodes) {
                // The button is focusable, which is why the poster lets the down arrow through
                // when this row exists.
                Pressable(onClick = { episodesOpen = true }) { buttonFocused ->
                    val label = currentEpisode(title)?.let {
                        "${episodeLabel(it)} · "
                    }.orEmpty() + stringResource(R.string.film_episodes)
                    Text(
                        text = label,
                        modifier = Modifier
                            .background(
                                color = if (buttonFocused) yellow else Color.White.copy(alpha = 0.16f),
                                shape = RoundedCornerShape(50),
                            )
                            .padding(horizontal = 24.dp, vertical = 10.dp),
                        style = MaterialTheme.typography.titleMedium,
                        color = if (buttonFocused) Color.Black else Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        // Also checking onEpisodeSelected lets the compiler smart-cast it to non-null for the call
        // inside the panel's onPlay.
        if (episodesOpen && onEpisodeSelected != null) {
            // Tap anywhere outside the panel dismisses it; the backdrop sits
            // below the panel in z-order, so the panel keeps real clicks.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { detectTapGestures { episodesOpen = false } },
            )
            EpisodesPanel(
                title = title,
                modifier = Modifier.align(Alignment.CenterEnd),
                onPlay = { episode ->
                    episodesOpen = false
                    onEpisodeSelected(episode)
                },
            )
        }
    }
}

/** Play glyph over the poster. Focus grows it. */
@Composable
private fun PlayGlyph(focused: Boolean) {
    Canvas(
        modifier = Modifier
            .size(if (focused) 96.dp else 80.dp)
            .clip(CircleShape),
    ) {
        drawCircle(color = yellow)
        drawPath(
            path = Path().apply {
                moveTo(size.width * 0.40f, size.height * 0.30f)
                lineTo(size.width * 0.40f, size.height * 0.70f)
                lineTo(size.width * 0.72f, size.height * 0.50f)
                close()
            },
            color = Color(0xFF121212),
        )
    }
}
