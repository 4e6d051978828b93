/*
 * Supports film playback in Compose with subtitle cues, a saved subtitle look, and an up-next
 * countdown. rememberSubtitleCues downloads and parses the cues for a title.
 * rememberSubtitleSettings reads a SubtitleLook from shared preferences into state and returns it
 * with an update block that clamps, stores and saves each change. SubtitleLine looks up each index
 * in the look in the SUBTITLE_* lists to style the current cue. UpNextOverlay reads the NextTitle
 * from LocalNextTitle, asks upNextState for the countdown, and advances at most once per title,
 * either from UpNextCard's buttons or when the countdown is due.
 */
package com.telnelix.tv.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telnelix.tv.R
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.TvGraph
import com.telnelix.tv.domain.Cue
import com.telnelix.tv.domain.parseVtt
import com.telnelix.tv.domain.upNextState

/**
 * Bounds both delayMs and autoMs to ±60000 ms when a change is saved.
 */
private const val DELAY_LIMIT_MS = 60000
const val DELAY_STEP_MS = 500
/**
 * Edge modes run from 0 to SUBTITLE_EDGES - 1. SubtitleLine draws mode 2 as a lighter shadow with
 * alpha 0.6 and blur 6.
 */
const val EDGE_OUTLINE = 0
const val EDGE_SHADOW = 1
/**
 * Index into SUBTITLE_SIZES, so the default scale is 1f.
 */
const val SIZE_NORMAL = 1
/**
 * The AUTO and DELAY keys are prefixes, and the title id is appended to them, so each title keeps
 * its own offsets.
 */
private const val SUBTITLES_AUTO = "auto_"
private const val SUBTITLES_AUTO_OFF = "auto_off"
private const val SUBTITLES_BOLD = "bold"
private const val SUBTITLES_COLOR = "color"
private const val SUBTITLES_DELAY = "delay_"
private const val SUBTITLES_EDGE = "edge"
private const val SUBTITLES_FONT = "font"
private const val SUBTITLES_LIFT = "lift"
private const val SUBTITLES_OFF = "off"
private const val SUBTITLES_SIZE = "size"
const val SUBTITLE_EDGES = 3
private const val SUBTITLE_PREFS = "subtitles"

/**
 * With no provider, the default is built from null and an empty block. UpNextOverlay shows nothing
 * while next.title is null.
 */
val LocalNextTitle: ProvidableCompositionLocal<NextTitle> = staticCompositionLocalOf { NextTitle(null) {} }

// ── Subtitles ─────────────────────────────────────────────────────

// Parsed subtitle cues for the title; empty while loading or when the title has none.
@Composable
fun rememberSubtitleCues(title: Channel): List<Cue> {
    val context = LocalContext.current
    // Keyed on the title id, so switching titles starts from an empty list rather than showing the
    // previous title's cues.
    val cues = remember(title.id) { mutableStateOf<List<Cue>>(emptyList()) }
    LaunchedEffect(title.id) {
        // Cues are fetched only when the subtitle field equals "ro". For any other value the list
        // stays empty.
        if (title.subtitle == "ro") {
            // Runs in the effect's coroutine. If the title id changes before it finishes, the work
            // is cancelled and the stale result is never assigned.
            val source = TvGraph.get(context).api.subtitle(title.id)
            cues.value = parseVtt(source)
        }
    }
    // Callers read the state here, so they recompose once the parsed cues are assigned.
    return cues.value
}

/**
 * These lists are indexed by the ints in SubtitleLook and saved preferences. Reordering them
 * changes how stored choices render.
 */
val SUBTITLE_FONTS: List<GenericFontFamily> =
    listOf(FontFamily.SansSerif, FontFamily.Serif, FontFamily.Monospace, FontFamily.Cursive)
val SUBTITLE_COLORS: List<Color> = listOf(Color.White, yellow, Color(0xFF7FE7FF), Color(0xFF9CFF8A))
val SUBTITLE_SIZES: List<Float> = listOf(0.8f, 1f, 1.25f, 1.5f)
/**
 * Fractions of the available height used as bottom padding. At 720dp, index 0 gives 36dp.
 */
val SUBTITLE_LIFTS: List<Float> = listOf(0.05f, 0.14f, 0.24f)

// Minimum bottom gap while the controls bar is shown.
private val BAR_CLEARANCE = 150.dp

// Subtitle appearance and delay, saved in shared preferences.
@Composable
fun rememberSubtitleSettings(titleId: String): SubtitleSettings {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(SUBTITLE_PREFS, Context.MODE_PRIVATE) }
    // Off is saved inverted, so that "no saved preference" means shown.
    val state = remember(titleId) {
        mutableStateOf(
            SubtitleLook(
                isOn = !prefs.getBoolean(SUBTITLES_OFF, false),
                size = prefs.getInt(SUBTITLES_SIZE, SIZE_NORMAL)
                    .coerceIn(0, SUBTITLE_SIZES.lastIndex),
                color = prefs.getInt(SUBTITLES_COLOR, 0)
                    .coerceIn(0, SUBTITLE_COLORS.lastIndex),
                font = prefs.getInt(SUBTITLES_FONT, 0)
                    .coerceIn(0, SUBTITLE_FONTS.lastIndex),
                isBold = prefs.getBoolean(SUBTITLES_BOLD, true),
                edge = prefs.getInt(SUBTITLES_EDGE, EDGE_OUTLINE)
                    .coerceIn(0, SUBTITLE_EDGES - 1),
                lift = prefs.getInt(SUBTITLES_LIFT, 0)
                    .coerceIn(0, SUBTITLE_LIFTS.lastIndex),
                // The delay belongs to the title — a new movie starts with none.
                delayMs = prefs.getInt(SUBTITLES_DELAY + titleId, 0),
                // The auto toggle is global; its offset is kept per title.
                isAuto = !prefs.getBoolean(SUBTITLES_AUTO_OFF, false),
                autoMs = prefs.getInt(SUBTITLES_AUTO + titleId, 0),
            )
        )
    }
    val look = state.value
    // A new SubtitleSettings is built on every recomposition. Its block clamps the delays (75000
    // becomes 60000), updates the state so the UI redraws, then saves. apply() writes to disk
    // asynchronously.
    return SubtitleSettings(look) { next ->
        val clamped = next.copy(
            delayMs = next.delayMs.coerceIn(-DELAY_LIMIT_MS, DELAY_LIMIT_MS),
            autoMs = next.autoMs.coerceIn(-DELAY_LIMIT_MS, DELAY_LIMIT_MS),
        )
        state.value = clamped
        prefs.edit()
            .putBoolean(SUBTITLES_OFF, !clamped.isOn)
            .putInt(SUBTITLES_SIZE, clamped.size)
            .putInt(SUBTITLES_COLOR, clamped.color)
            .putInt(SUBTITLES_FONT, clamped.font)
            .putBoolean(SUBTITLES_BOLD, clamped.isBold)
            .putInt(SUBTITLES_EDGE, clamped.edge)
            .putInt(SUBTITLES_LIFT, clamped.lift)
            .putBoolean(SUBTITLES_AUTO_OFF, !clamped.isAuto)
            .putInt(SUBTITLES_AUTO + titleId, clamped.autoMs)
            .also {
                // A zero delay removes the key, since reading a missing key also gives 0, so
                // titles with no delay leave nothing behind. autoMs is stored even when it is 0.
                if (clamped.delayMs == 0) it.remove(SUBTITLES_DELAY + titleId)
                else it.putInt(SUBTITLES_DELAY + titleId, clamped.delayMs)
            }
            .apply()
    }
}

// The current cue near the bottom of the screen; kept above the controls bar while it shows.
@Composable
fun BoxScope.SubtitleLine(
    text: String?,
    look: SubtitleLook,
    isBarShown: Boolean,
) {
    // A null cue draws nothing at all, not even an empty box.
    if (text == null) return
    // matchParentSize gives maxHeight the parent's height, which the lift fraction needs.
    BoxWithConstraints(Modifier.matchParentSize()) {
        val lift = maxHeight * SUBTITLE_LIFTS[look.lift]
        // While the bar shows, the gap is at least 150dp. For example, at 720dp tall, lift 0 gives
        // 36dp and is raised to 150dp, while lift 2 gives 172.8dp and stays.
        val bottom = if (isBarShown) maxOf(lift, BAR_CLEARANCE) else lift
        val base = MaterialTheme.typography.headlineSmall
        val style = base.copy(
            fontSize = base.fontSize * SUBTITLE_SIZES[look.size],
            fontWeight = if (look.isBold) FontWeight.Bold else FontWeight.Normal,
            fontFamily = SUBTITLE_FONTS[look.font],
            shadow = Shadow(
                Color.Black.copy(alpha = if (look.edge == 2) 0.6f else 0.9f),
                Offset(0f, 2f),
                if (look.edge == EDGE_SHADOW) 12f else 6f,
            ),
            textAlign = TextAlign.Center,
        )
        Box(
            Modifier.align(Alignment.BottomCenter)
                .padding(start = 48.dp, end = 48.dp, bottom = bottom),
        ) {
            // For outline mode, a black stroked copy is drawn first so the coloured fill stacks on
            // top of it in the same Box. The copy's shadow is removed so the shadow is drawn only
            // once.
            if (look.edge == EDGE_OUTLINE)
                Text(
                    text,
                    color = Color.Black,
                    style = style.copy(
                        shadow = null,
                        drawStyle = Stroke(width = 5f, join = StrokeJoin.Round),
                    ),
                )
            Text(text, color = SUBTITLE_COLORS[look.color], style = style)
        }
    }
}

// ── Next title ────────────────────────────────────────────────────

// Up-next countdown for the title from LocalNextTitle. When it is due, or on Play now,
// onAdvance runs and the next title plays; Cancel hides it for this title.
@Composable
fun BoxScope.UpNextOverlay(
    title: Channel,
    position: Double,
    duration: Double,
    hasEnded: Boolean,
    onAdvance: () -> Unit,
) {
    val next = LocalNextTitle.current
    // Dismiss and play are remembered for this title only; a new title counts again.
    val dismissed = remember(title.id) { mutableStateOf(false) }
    val played = remember(title.id) { mutableStateOf(false) }
    val nextTitle = next.title
    // There is no countdown when nothing comes next or after Cancel or play. A null state also
    // hides the card and disables the auto-advance.
    val state = if (nextTitle == null || dismissed.value || played.value) null
    else upNextState(position, duration, hasEnded)
    // The played flag makes play idempotent, so a button press and the due effect together still
    // advance only once. onAdvance runs before next.play.
    val play = {
        if (!played.value && nextTitle != null) {
            played.value = true
            onAdvance()
            next.play(nextTitle)
        }
    }
    // Keyed on the due flag, so the advance fires once when the countdown runs out.
    LaunchedEffect(state?.isDue) {
        if (state != null && state.isDue) play()
    }
    // The nextTitle check also gives a non-null Channel for the card.
    if (state == null || nextTitle == null) return
    UpNextCard(
        channel = nextTitle,
        seconds = state.seconds,
        onAdvance = play,
        onCancel = { dismissed.value = true },
    )
}

// The card in the bottom right: countdown plus Play now / Cancel.
@Composable
private fun BoxScope.UpNextCard(
    channel: Channel,
    seconds: Int?,
    onAdvance: () -> Unit,
    onCancel: () -> Unit,
) {
    // Pinned bottom-right, 140dp up and 300dp wide, on a mostly opaque dark background with
    // padding inside it.
    Column(
        Modifier.align(Alignment.BottomEnd)
            .padding(end = 28.dp, bottom = 140.dp)
            .width(300.dp)
            .background(Color(0xE60A0A0B), RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            stringResource(R.string.film_next_title).uppercase(),
            style = MaterialTheme.typography.labelSmall,
            color = Color.White.copy(alpha = .6f),
            fontWeight = FontWeight.Bold,
        )
        Text(
            channel.name,
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            if (seconds != null) stringResource(R.string.film_next_in, seconds) else "",
            style = MaterialTheme.typography.bodyMedium,
            color = yellow,
            fontWeight = FontWeight.Bold,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            CardButton(stringResource(R.string.film_next_now), primary = true, onClick = onAdvance)
            CardButton(stringResource(R.string.film_next_cancel), primary = false, onClick = onCancel)
        }
    }
}

/**
 * Pill-shaped button with yellow and black when focused or primary, and translucent white
 * otherwise. RoundedCornerShape(50) is 50 percent, which makes the pill.
 */
@Composable
private fun CardButton(label: String, primary: Boolean, onClick: () -> Unit) {
    Pressable(onClick, focusScale = 1.06f) { focused ->
        Text(
            label,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            color = if (focused || primary) Color.Black else Color.White,
            modifier = Modifier
                .background(
                    if (focused || primary) yellow else Color.White.copy(alpha = .14f),
                    RoundedCornerShape(50),
                )
                .padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
}
