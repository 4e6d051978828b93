package com.telnelix.tv.ui

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R
import com.telnelix.tv.domain.PageTime

private const val FOCUS_SCALE = 1.18f
private const val HD_TEXT_SHARE = 0.55f

// Every bar button gets the same slot:
// `clamp((usableWidth - MIN_MIDDLE) / controlCount, MIN_SLOT, MAX_SLOT)`.
private val MIN_SLOT = 34.dp
private val MAX_SLOT = 56.dp
private val MIN_ICON = 18.dp
private val MAX_ICON = 28.dp
private val MIN_MIDDLE = 24.dp
private val TV_EDGE = 48.dp
private val PHONE_EDGE = 20.dp

// Icons take 52% of the slot, clamped to MIN_ICON..MAX_ICON.
private const val ICON_SHARE = 0.52f

// Scrubber: the touch target is taller than the drawn track, and the thumb grows while dragged.
private val SEEK_TOUCH = 30.dp
private val TRACK = 4.dp
private val THUMB = 13.dp
private val THUMB_DRAGGED = 18.dp

/** Fixed width of the time label shown above the thumb while dragging. */
private val DRAG_LABEL_WIDTH = 72.dp

/**
 * Bottom overlay of the film player: title, scrubber with elapsed and remaining time, and the
 * row of control buttons.
 */
@Composable
fun FilmControls(
    film: PageFilm,
    time: PageTime,
    /** Shown on the first line, cut with an ellipsis. */
    title: String,
    /** `null` hides the subtitles button. */
    look: SubtitleLook?,
    /** Larger title and margins on a TV than on a phone. */
    isTv: Boolean,
) {
    // Built inside the composition: the labels come from string resources.
    val leading = leadingControls(film, time)
    val trailing = trailingControls(film, look)

    // Name of the focused button, shown next to the title.
    var focusedLabel by remember { mutableStateOf<String?>(null) }
    // Lets a request from outside move focus onto the first button.
    val firstButton = remember { FocusRequester() }
    // Keyed on the request value. Any new non-zero value restarts this block, and the reset to 0
    // restarts it into the early return, so a later request runs again even when it repeats an
    // earlier value.
    LaunchedEffect(film.focusBarAt) {
        // 0 = no pending request.
        if (film.focusBarAt == 0L) return@LaunchedEffect

        // Wait for the next frame before requesting focus; a failed request is ignored.
        withFrameMillis { }
        // The frame wait gives the first button time to be composed and attached before focus is
        // asked of it.
        runCatching { firstButton.requestFocus() }

        // Cleared whether or not focus moved, so each request is handled at most once.
        film.focusBarAt = 0L
    }
    // Clear the focus flag when the bar leaves the composition.
    DisposableEffect(Unit) { onDispose { film.isBarFocused = false } }

    val edge = if (isTv) TV_EDGE else PHONE_EDGE

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            // Transparent at the top, fading to near-black at the bottom.
            .background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.4f to Color.Black.copy(alpha = 0.55f),
                    1f to Color.Black.copy(alpha = 0.92f),
                ),
            )
            // Keep clear of cutouts and system bars at the sides and bottom.
            .windowInsetsPadding(
                WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
            )
            .padding(start = edge, top = 64.dp, end = edge, bottom = if (isTv) 28.dp else 10.dp),
    ) {
        // maxWidth here is already inside the insets and edge padding. For example, 600dp with 10
        // controls gives (600 - 24) / 10 = 57.6dp, clamped to 56dp, and 400dp with 14 controls
        // gives about 26.9dp, raised to 34dp. The divisor is never zero because the leading list
        // always holds three controls.
        val slot = ((maxWidth - MIN_MIDDLE) / (leading.size + trailing.size))
            .coerceIn(MIN_SLOT, MAX_SLOT)
        // A 56dp slot gives 29.1dp, cut to 28dp, and a 34dp slot gives 17.7dp, raised to 18dp.
        val icon = (slot * ICON_SHARE).coerceIn(MIN_ICON, MAX_ICON)

        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            // Title, plus the name of the focused button.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = if (isTv) MaterialTheme.typography.headlineSmall
                    else MaterialTheme.typography.titleMedium,
                )
                focusedLabel?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(start = 16.dp),
                        color = Yellow,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                TimeText(clock(time.position))
                // Clamping keeps the played part inside the track when the position runs past the
                // duration.
                SeekLine(
                    progress = (time.position / time.duration).toFloat().coerceIn(0f, 1f),
                    duration = time.duration,
                    // The fraction 0..1 is turned into seconds here.
                    onSeek = { film.seekTo(it * time.duration) },
                    modifier = Modifier.weight(1f).padding(horizontal = 14.dp),
                )
                // When the position passes the duration the difference is negative, and clock
                // shows 0:00.
                TimeText("−" + clock(time.duration - time.position))
            }

            // hasFocus stays true while focus moves between buttons of this row, so barFocused
            // only drops when focus leaves the row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    // Reports whether any control in this row holds focus.
                    .onFocusChanged { film.isBarFocused = it.hasFocus },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the first leading control, always play/pause, takes the focus requester.
                // onBlur clears the label only while it still names this button, so a blur that
                // arrives after the next button's focus leaves the new label in place.
                leading.forEachIndexed { i, control ->
                    ControlButton(
                        control = control,
                        size = slot,
                        icon = icon,
                        requester = firstButton.takeIf { i == 0 },
                        // The label follows focus, not clicks.
                        onFocused = { focusedLabel = it },
                        onBlur = { if (focusedLabel == it) focusedLabel = null },
                    )
                }

                // The spacer pushes the trailing controls to the right edge, and MIN_MIDDLE in the
                // slot formula keeps some room for it.
                Spacer(Modifier.weight(1f))

                trailing.forEach { control ->
                    ControlButton(
                        control = control,
                        size = slot,
                        icon = icon,
                        requester = null,
                        onFocused = { focusedLabel = it },
                        onBlur = { if (focusedLabel == it) focusedLabel = null },
                    )
                }
            }
        }
    }
}

/** Controls on the left: play/pause, seek by 10 s and, with player tools, previous/next. */
@SuppressLint("ComposableNaming")
@Composable
private fun leadingControls(film: PageFilm, time: PageTime): List<BarControl> {
    // An ended film counts as paused so the first button offers play again.
    val isPaused = time.isPaused || time.hasEnded
    val tools = film.tools
    val actions = tools?.actions

    // List order is screen order from the left. The first entry must stay play/pause because it
    // receives the focus requester.
    val controls = mutableListOf(
        BarControl(stringResource(if (isPaused) R.string.movies_play else R.string.film_pause),
            onClick = film::toggle) { tint, size ->
                FilmIconView(if (isPaused) FilmIcon.PLAY else FilmIcon.PAUSE, tint, size)
            },
        BarControl(stringResource(R.string.film_back_10), onClick = {
            film.skip(-STEP_S)
        }) { tint, size -> FilmIconView(FilmIcon.BACK_10, tint, size) },
        BarControl(stringResource(R.string.film_forward_10), onClick = {
            film.skip(STEP_S)
        }) { tint, size -> FilmIconView(FilmIcon.FORWARD_10, tint, size) },
    )

    // Zapping is only offered when the player has tools.
    if (actions != null) {
        // Zap steps by -1 for previous and +1 for next.
        controls += BarControl(stringResource(R.string.film_prev), onClick = { actions.onZap(-1) }) { tint, size ->
            FilmIconView(FilmIcon.PREVIOUS, tint, size)
        }
        controls += BarControl(stringResource(R.string.film_next), onClick = { actions.onZap(1) }) { tint, size ->
            FilmIconView(FilmIcon.NEXT, tint, size)
        }
    }
    return controls
}

/** Controls on the right: episodes, subtitles, player tools, settings and close. */
@SuppressLint("ComposableNaming")
@Composable
private fun trailingControls(film: PageFilm, look: SubtitleLook?): List<BarControl> {
    val tools = film.tools

    // Controls appear left to right in the order added, and close is always last when present.
    val controls = mutableListOf<BarControl>()

    if (film.hasEpisodes) {
        controls += BarControl(stringResource(R.string.film_episodes), onClick = { film.isEpisodesOpen = true }) { tint, size ->
            FilmIconView(FilmIcon.EPISODES, tint, size)
        }
    }

    if (look != null) controls += BarControl(stringResource(R.string.film_subtitles), look.isOn, { film.isSubtitlesOpen = true }) { tint, size ->
        FilmIconView(FilmIcon.SUBTITLES, tint, size)
    }

    if (tools != null) {
        val actions = tools.actions
        val picture = tools.picture

        // The label names what a click will do, and isOn highlights the star while the film is a
        // favorite.
        if (tools.canFavorite) controls += BarControl(stringResource(if (tools.isFavorite) R.string.remove_favorite else R.string.add_favorite), tools.isFavorite, actions.onToggleFavorite) { tint, size ->
            FilmIconView(if (tools.isFavorite) FilmIcon.STAR_ON else FilmIcon.STAR, tint, size)
        }

        controls += BarControl(stringResource(R.string.magic_open), onClick = actions.onOpenSearch) { tint, size ->
            FilmIconView(FilmIcon.SEARCH, tint, size)
        }

        // Unlike favorite and fill, this label shows the current HD state.
        controls += BarControl(stringResource(if (picture.isHd) R.string.hd_on else R.string.hd_off), picture.isHd, actions.onToggleHd) { tint, size -> HdIcon(tint, size) }

        // The label and icon name the mode a click switches to, fit while filling and fill
        // otherwise, while isOn still marks fill as active.
        controls += BarControl(stringResource(if (picture.isFill) R.string.fit_screen else R.string.fill_screen), picture.isFill, actions.onToggleFill) { tint, size ->
            FilmIconView(if (picture.isFill) FilmIcon.FIT else FilmIcon.FILL, tint, size)
        }

        // A server choice only makes sense with more than one server.
        val servers = picture.live.servers
        if (servers.size > 1) controls += BarControl(stringResource(R.string.servers), onClick = actions.onOpenServers) { tint, size ->
            FilmIconView(FilmIcon.SERVERS, tint, size)
        }
    }

    // Settings only when the page provides them.
    film.openSettings?.let {
        controls += BarControl(stringResource(R.string.tvs_settings), onClick = it) { tint, size ->
            Icon(painterResource(R.drawable.ic_settings), null, Modifier.size(size), tint = tint)
        }
    }

    // Close is only offered with player tools and runs their back action.
    if (tools != null) controls += BarControl(stringResource(R.string.film_close), onClick = tools.actions.onBack) { tint, size ->
        FilmIconView(FilmIcon.CLOSE, tint, size)
    }
    return controls
}

@Composable
private fun ControlButton(
    control: BarControl,
    size: Dp,
    icon: Dp,
    requester: FocusRequester?,
    onFocused: (String) -> Unit,
    onBlur: (String) -> Unit,
) {
    Pressable(
        onClick = control.onClick,
        modifier = Modifier
            .size(size)
            .onFocusChanged { if (it.isFocused) onFocused(control.name) else onBlur(control.name) }
            // Icon-only button: the name is what accessibility services read out.
            .semantics { contentDescription = control.name },
        requester = requester,
        focusScale = FOCUS_SCALE,
    ) { focused ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Focused or switched-on controls draw yellow, and all others draw white.
            control.glyph(if (focused || control.isOn) Yellow else Color.White, icon)

            // Underline under the focused button.
            if (focused) {
                // The underline is 70% of the icon width, so a 28dp icon gets a 19.6dp line.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 1.dp)
                        .size(width = icon * 0.7f, height = 3.dp)
                        .background(Yellow, RoundedCornerShape(50)),
                )
            }
        }
    }
}

/** The HD glyph: the letters at HD_TEXT_SHARE of the icon size. */
@Composable
private fun HdIcon(color: Color, size: Dp) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Text("HD", color = color, fontSize = with(LocalDensity.current) { (size * HD_TEXT_SHARE).toSp() },
            fontWeight = FontWeight.Black, maxLines = 1)
    }
}

@Composable
private fun TimeText(value: String) {
    Text(
        text = value,
        color = Color.White,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
private fun SeekLine(progress: Float, duration: Double, onSeek: (Float) -> Unit, modifier: Modifier = Modifier) {
    // Positions are fractions 0..1 of the duration.
    val onSeekState = rememberUpdatedState(onSeek)
    // While dragging, the thumb follows the finger instead of the playback position.
    var dragged by remember { mutableStateOf<Float?>(null) }
    // The playback position is ignored until the drag ends or is cancelled.
    val shown = dragged ?: progress

    // pointerInput(Unit) never restarts its handlers, so they read onSeek through onSeekState. A
    // lambda captured directly would keep the first film and duration for good.
    val interaction = modifier
        .height(SEEK_TOUCH)
        .pointerInput(Unit) {
            // A tap seeks at once, while a drag seeks only when it ends, and a cancelled drag does
            // not seek at all. For example, a tap at 150px on a 600px track seeks to 0.25.
            detectTapGestures { at -> onSeekState.value((at.x / size.width).coerceIn(0f, 1f)) }
        }
        .pointerInput(Unit) {
            // Each move is consumed so other gesture handlers do not act on the same drag. The
            // fraction comes from the absolute pointer position rather than summed deltas.
            detectHorizontalDragGestures(
                onDragStart = { at -> dragged = (at.x / size.width).coerceIn(0f, 1f) },
                onDragEnd = {
                    dragged?.let(onSeekState.value)
                    dragged = null
                },
                onDragCancel = { dragged = null },
                onHorizontalDrag = { change, _ ->
                    change.consume()
                    dragged = (change.position.x / size.width).coerceIn(0f, 1f)
                },
            )
        }

    // Thumb and label are placed from the measured width.
    BoxWithConstraints(modifier = interaction, contentAlignment = Alignment.CenterStart) {
        // The thumb grows only while a drag is in progress.
        val thumb = if (dragged != null) THUMB_DRAGGED else THUMB

        // Full track, then the played part on top of it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(TRACK)
                .background(Color.White.copy(alpha = 0.28f), RoundedCornerShape(50)),
        )
        // The caller and the drag handlers both clamp the fraction to 0..1.
        Box(
            modifier = Modifier
                .fillMaxWidth(shown)
                .height(TRACK)
                .background(Yellow, RoundedCornerShape(50)),
        )
        // Thumb, centred on the shown position.
        Box(
            modifier = Modifier
                .offset(x = maxWidth * shown - thumb / 2)
                .size(thumb)
                .background(Yellow, CircleShape),
        )

        // Time under the finger, shown above the thumb while dragging.
        dragged?.let { at ->
            Text(
                text = clock(at * duration),
                modifier = Modifier
                    .width(DRAG_LABEL_WIDTH)
                    // Label centred on the thumb.
                    .offset(x = maxWidth * at - DRAG_LABEL_WIDTH / 2, y = (-30).dp),
                color = Color.White,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }
}

/** `m:ss`, or `h:mm:ss` from one hour on; negative values count as zero. */
fun clock(seconds: Double): String {
    // toLong drops the fraction, so 59.9 s shows 0:59. NaN also becomes 0.
    val total = seconds.toLong().coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // For example, 3725.4 gives 1:02:05 and 125 gives 2:05. Minutes are not zero-padded below an
    // hour.
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
