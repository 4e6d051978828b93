package com.telnelix.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.telnelix.tv.R
import com.telnelix.tv.domain.RadioSound
import kotlin.math.roundToInt

// Gap between the speaker button and the popup panel.
private val POPUP_GAP = 6.dp

// The vertical volume "strip": a slim channel with a round knob.
private val LEVEL_WIDTH = 36.dp
private val LEVEL_HEIGHT = 140.dp
private val KNOB = 6.dp

/**
 * The volume control. One tap opens a small panel with everything
 * volume-related: the level slider, a mute toggle, and the live percentage.
 * The speaker glyph turns red whenever the sound is silent.
 *
 * When the panel opens, focus moves onto the level slider so Up/Down changes
 * the volume right away. On touch, drag or tap the slider to set the level.
 */
@Composable
fun VolumeButton(sound: RadioSound, actions: SoundActions) {
    var open by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    val gapPx = with(density) { POPUP_GAP.roundToPx() }

    Box {
        SmallGlyphButton(
            description = stringResource(R.string.sound_volume),
            onClick = { open = !open },
        ) {
            // Red = sound is silent.
            SpeakerIcon(sound, if (sound.isSilent) airRed else ink)
        }

        if (open) {
            // Keyed on the pixel gap, so a density change builds a new position provider.
            val popupPositionProvider = remember(gapPx) { AboveAnchor(gapPx) }
            Popup(
                popupPositionProvider = popupPositionProvider,
                onDismissRequest = { open = false },
                properties = PopupProperties(focusable = true),
            ) {
                VolumePanel(sound, actions)
            }
        }
    }
}

@Composable
private fun VolumePanel(sound: RadioSound, actions: SoundActions) {
    // Send focus into the panel so the D-pad adjusts volume immediately.
    val focusRequester = remember { FocusRequester() }
    // The panel leaves composition when closed, so this runs again on every opening. requestFocus
    // throws if the requester is not yet attached; runCatching keeps that from crashing, and focus
    // then stays where it was.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    Column(
        modifier = Modifier
            .background(screen, RoundedCornerShape(50))
            .padding(horizontal = 4.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Volume is a 0..1 fraction shown as a rounded percent, e.g. 0.333 shows 33.
        Text(
            text = stringResource(R.string.sound_percent, (sound.volume * 100).roundToInt()),
            color = if (sound.isMuted) muted else ink,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        VerticalLevel(
            volume = sound.volume,
            color = if (sound.isMuted) muted else focusInk,
            focusRequester = focusRequester,
            onVolume = actions.onVolume,
            onStep = actions.onStepVolume,
        )
        Spacer(Modifier.height(4.dp))
        MuteButton(sound, actions.onMute)
    }
}

/**
 * A vertical level: full height = max volume, and it lights up from the bottom
 * to the current [volume]. The dim upper section is the empty channel.
 *
 * @param onVolume absolute level (drag / tap / a11y).
 * @param onStep   D-pad / keyboard steps (+1 = up/louder, -1 = down/quieter).
 */
@Composable
private fun VerticalLevel(
    volume: Float,
    color: Color,
    focusRequester: FocusRequester,
    onVolume: (Float) -> Unit,
    onStep: (Int) -> Unit,
) {
    val trackColor = line
    // Keep the latest handlers/state so long-lived gesture blocks see fresh values
    // without re-keying (which would reset an in-progress drag).
    val onVolumeState by rememberUpdatedState(onVolume)
    val volumeState by rememberUpdatedState(volume)
    val interactionSource = remember { MutableInteractionSource() }
    // Focus state only enlarges the knob; it does not change the level.
    val isFocused by interactionSource.collectIsFocusedAsState()
    val a11yLabel = stringResource(R.string.sound_volume)

    Canvas(
        modifier = Modifier
            .width(LEVEL_WIDTH)
            .height(LEVEL_HEIGHT)
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    Key.DirectionUp -> { onStep(+1); true }
                    Key.DirectionDown -> {
                        // At zero the Down key is not consumed, so focus navigation can take it
                        // and move focus off the slider, for example to the mute button below. Up
                        // is always consumed, so focus never leaves upward by key.
                        if (volumeState > 0f) {
                            onStep(-1); true
                        } else false
                    }
                    else -> false
                }
            }
            .focusable(interactionSource = interactionSource)
            .pointerInput(Unit) {
                // Map a vertical position to 0..1, leaving the knob radius at each end so it
                // never overflows the box (top = 1, bottom = 0).
                val r = KNOB.toPx()
                // With the 140 dp height and 6 dp knob, the usable span is 128 dp. y = 6 dp gives
                // 1, y = 134 dp gives 0, and y = 70 dp gives 0.5. Touches in the end margins clamp
                // to the limits.
                fun fractionAt(y: Float): Float =
                    (1f - (y - r) / (size.height - 2 * r)).coerceIn(0f, 1f)
                detectTapGestures { offset ->
                    onVolumeState(fractionAt(offset.y))
                }
            }
            .pointerInput(Unit) {
                // Drag uses its own pointerInput so its gesture loop runs beside the tap detector.
                // Keep this mapping identical to the tap one, or taps and drags will land on
                // different levels.
                val r = KNOB.toPx()
                fun fractionAt(y: Float): Float =
                    (1f - (y - r) / (size.height - 2 * r)).coerceIn(0f, 1f)
                detectVerticalDragGestures { change, _ ->
                    change.consume()
                    onVolumeState(fractionAt(change.position.y))
                }
            }
            .semantics {
                contentDescription = a11yLabel
                // This reads the parameter rather than volumeState; the block runs again when
                // recomposition brings a new volume. setProgress goes through onVolumeState, so it
                // always calls the latest handler.
                progressBarRangeInfo = ProgressBarRangeInfo(volume.coerceIn(0f, 1f), 0f..1f)
                setProgress { value ->
                    onVolumeState(value.coerceIn(0f, 1f))
                    true
                }
            },
    ) {
        val knob = KNOB.toPx()
        val x = size.width / 2
        val yBottom = size.height - knob
        val yTop = knob
        // The knob centre stays inside the box at both ends. With volume 0.25 it sits at 134 − 128
        // × 0.25 = 102 dp from the top.
        val yVol = yBottom - (yBottom - yTop) * volume.coerceIn(0f, 1f)
        val stroke = 3.dp.toPx()
        // The full-length track, dim.
        drawLine(trackColor, Offset(x, yTop), Offset(x, yBottom), stroke, StrokeCap.Round)
        // The active level, bright, from the bottom up to the knob.
        drawLine(color, Offset(x, yVol), Offset(x, yBottom), stroke, StrokeCap.Round)
        // The knob, bright and larger while focused.
        drawCircle(color, if (isFocused) knob * 1.3f else knob, Offset(x, yVol))
    }
}
