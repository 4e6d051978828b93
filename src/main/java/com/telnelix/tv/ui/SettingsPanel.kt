/*
 * Renders the player's settings side panel as one scrolling list: an audio section with one
 * selectable row per sound mode plus an optional downmix note, then a player section with a
 * picture-in-picture row. SettingsPanel reads SettingsState and sends each row's click to
 * SettingsActions. SettingRow wraps Pressable, whose highlighted flag drives the accent bar and
 * the title weight. When the panel opens, focus is requested once through a FocusRequester
 * attached only to the row of the current sound mode. Below 600dp of screen width the panel fills
 * the screen; otherwise it keeps a fixed width.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnelix.tv.R
import com.telnelix.tv.domain.SoundMode
import com.telnelix.tv.domain.audioLabel

/**
 * Alpha for the title of a disabled row, such as the picture-in-picture row when the device lacks
 * support.
 */
private const val DIMMED = 0.45f

/** Left inset of a row's caption, aligning it under the mode title (past the indicator). */
private val NOTE_INDENT = 13.dp

/**
 * Maps each sound mode to its title resource; because the when is exhaustive over the enum, a new
 * SoundMode entry will not compile until it gets a title here.
 */
private fun modeTitle(mode: SoundMode): Int = when (mode) {
    SoundMode.AUTO -> R.string.tvs_mode_auto
    SoundMode.STEREO -> R.string.tvs_mode_stereo
    SoundMode.SURROUND -> R.string.tvs_mode_surround
}

/**
 * Same mapping as modeTitle, giving the one-line hint shown under each mode's title.
 */
private fun modeHint(mode: SoundMode): Int = when (mode) {
    SoundMode.AUTO -> R.string.tvs_mode_auto_hint
    SoundMode.STEREO -> R.string.tvs_mode_stereo_hint
    SoundMode.SURROUND -> R.string.tvs_mode_surround_hint
}

/**
 * The player settings panel. Focus lands on the current sound mode on open.
 */
@Composable
fun SettingsPanel(
    state: SettingsState,
    actions: SettingsActions,
    modifier: Modifier = Modifier,
) {
    val config = LocalConfiguration.current
    // A phone is too narrow for the rail, so widen the panel to the full screen there and keep
    // the rail only on wider screens.
    val fullScreen = config.screenWidthDp < 600
    // Remembered so the same requester survives recomposition; only the selected mode's row
    // receives it.
    val firstItem = remember { FocusRequester() }
    // Keyed on Unit, so this runs once per entry into composition, not on each state change.
    // runCatching means a failed focus request leaves the panel open without initial focus instead
    // of throwing.
    LaunchedEffect(Unit) { runCatching { firstItem.requestFocus() } }

    // Null when the state has no audio info; this hides the downmix note below.
    val audioSummary = state.audio?.let { audioLabel(it.mimeType, it.channels) }

    // The gradient has three stops and two of them are scrim, so only the left part fades in from
    // transparent and the rest is solid scrim.
    Box(
        modifier
            .fillMaxHeight()
            .then(if (fullScreen) Modifier.fillMaxWidth() else Modifier.width(PANEL_WIDTH))
            .background(Brush.horizontalGradient(listOf(Color.Transparent, scrim, scrim))),
        contentAlignment = Alignment.TopStart,
    ) {
        // Full-screen on a phone, so only a small inset from the screen edge; a real margin otherwise.
        val startPad = if (fullScreen) 20.dp else PANEL_START
        // safeDrawing insets keep rows clear of system bars and cutouts, and contentPadding adds
        // its spacing inside them.
        LazyColumn(
            modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing),
            contentPadding = PaddingValues(start = startPad, top = 20.dp, end = 24.dp, bottom = 20.dp),
        ) {
            item { SectionLabel(stringResource(R.string.tvs_section_audio)) }
            item {
                Text(
                    text = stringResource(R.string.tvs_audio_intro),
                    color = playerMuted,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            // Keys are the enum names, so item identity stays stable. The mode is a single value,
            // so exactly one row matches and holds firstItem.
            items(SoundMode.entries, key = { it.name }) { mode ->
                val selected = state.sound.mode == mode
                SettingRow(
                    title = stringResource(modeTitle(mode)),
                    hint = stringResource(modeHint(mode)),
                    dimmed = false,
                    onClick = { actions.onMode(mode) },
                    requester = if (selected) firstItem else null,
                ) { RadioMark(selected = selected) }
            }

            item {
                // The downmix notice only when the stream (type/channels) leaves it in doubt; skipped
                // when it played as two channels.
                if (audioSummary != null && audioSummary != stringResource(R.string.tvs_stereo_2ch)) {
                    // audioSummary fills the format argument of whichever sentence the current
                    // mode selects.
                    Text(
                        text = stringResource(
                            when (state.sound.mode) {
                                // The wording follows the chosen mode, so AUTO gets its own
                                // sentence.
                                SoundMode.AUTO -> R.string.tvs_downmix_keep_auto
                                else -> R.string.tvs_downmix_keep
                            },
                            audioSummary,
                        ),
                        color = playerMuted,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(start = NOTE_INDENT, top = 2.dp, bottom = 4.dp),
                    )
                }
            }

            item { HorizontalDivider(color = playerDivider) }

            item { SectionLabel(stringResource(R.string.tvs_section_player)) }
            item {
                // The row stays focusable when picture-in-picture is unsupported; it only looks
                // dimmed, and its click does nothing.
                SettingRow(
                    title = stringResource(R.string.tvs_pip_title),
                    hint = stringResource(R.string.tvs_pip_hint),
                    dimmed = !state.pipSupported,
                    onClick = { if (state.pipSupported) actions.onEnterPip() },
                ) {
                    Icon(Icons.Filled.Fullscreen, null, tint = Color.White, modifier = Modifier.size(20.dp))
                }
            }
        }
    }
}

@Composable
private fun SectionLabel(label: String) {
    Text(
        text = label.uppercase(),
        color = playerMuted,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Black,
        letterSpacing = 1.sp,
        modifier = Modifier.padding(top = 16.dp, bottom = 2.dp),
    )
}

@Composable
private fun SettingRow(
    title: String,
    hint: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    dimmed: Boolean = false,
    requester: FocusRequester? = null,
    mark: @Composable () -> Unit,
) {
    // Pressable supplies the highlighted flag used below, and the row is passed focusScale 1.02f.
    Pressable(onClick, modifier.fillMaxWidth(), requester, focusScale = 1.02f) { highlighted ->
        Row(
            modifier = Modifier.padding(vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The accent bar keeps its 3×26dp size even when transparent, so highlighting a row
            // never shifts its text.
            Box(
                Modifier
                    .width(3.dp)
                    .height(26.dp)
                    .background(
                        if (highlighted) Yellow else Color.Transparent,
                        RoundedCornerShape(50),
                    ),
            )
            Spacer(Modifier.width(10.dp))
            // The weight gives the text column all leftover width, which pushes the mark to the
            // row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = Color.White.copy(alpha = if (dimmed) DIMMED else 1f),
                    fontWeight = if (highlighted) FontWeight.Black else FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(hint, color = playerMuted, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.width(10.dp))
            mark()
        }
    }
}

/** The radiobutton dot used for the sound-mode choice. */
@Composable
private fun RadioMark(selected: Boolean) {
    Canvas(Modifier.size(18.dp)) {
        val stroke = 2.dp.toPx()
        // The radius is pulled in by half the stroke width so the ring's outer edge meets the
        // canvas edge. At density 2 the canvas is 36px and the stroke 4px, so the radius is 18 − 2
        // = 16px and the outer edge sits at 16 + 2 = 18px.
        val radius = size.minDimension / 2f - stroke / 2f
        if (selected) {
            drawCircle(Yellow, radius, style = Stroke(width = stroke))
            // The filled centre dot is half the ring's radius and is drawn only for the selected
            // mode.
            drawCircle(Yellow, radius * 0.5f)
        } else {
            drawCircle(Color.White.copy(alpha = 0.55f), radius, style = Stroke(width = stroke))
        }
    }
}
