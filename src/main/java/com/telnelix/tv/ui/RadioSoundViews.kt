/*
 * Draws the radio's on-air indicators and small control glyphs on Compose canvases, and assembles
 * the volume controls. An AirState picks the colour through airColor, and OnAirSign, BroadcastMark
 * and AirLine read it. The animated ones share a looping 0..1 phase from loopPhase, which runs
 * only for the states that animate. Icon shapes are placed at fractions of their canvas, so they
 * scale with the size given. VolumeControl combines MuteButton, optional StepButtons and LevelBar,
 * which reports new levels through onChange but draws only the level it is passed, so the caller
 * must feed the change back.
 */
package com.telnelix.tv.ui

import android.graphics.Typeface
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnelix.tv.R
import com.telnelix.tv.domain.AirState
import com.telnelix.tv.domain.RadioSound
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin

/**
 * Cycle lengths in milliseconds for loopPhase: the slower one is BroadcastMark's ON_AIR breath,
 * the faster one drives TUNING in both BroadcastMark and AirLine.
 */
private const val BREATH_MS = 2000
private const val TUNING_MS = 1100
/**
 * Half-width of AirLine's tuning highlight as a share of the dot count; with 20 dots it fades out
 * over 3.6 dots on each side of the peak.
 */
private const val WAVE_SHARE = 0.18f
/**
 * Serves both as the knob radius and as the rail inset at each end, so the knob stays inside the
 * widget at levels 0 and 1.
 */
private val KNOB_RADIUS = 5.dp
private val DOT_SIZE = 2.dp
/**
 * Centre-to-centre spacing of AirLine's dots.
 */
private val DOT_GAP = 5.dp
private val ICON_SIZE = 20.dp
private val BUTTON_SIZE = 36.dp
private val SignFont = FontFamily(Typeface.create("sans-serif-condensed", Typeface.BOLD))

val AirGreen: Color
    @Composable get() = Color(if (IsDarkTheme) 0xFF2FD26B else 0xFF15803D)

val AirRed: Color
    @Composable get() = Color(if (IsDarkTheme) 0xFFFF4D4F else 0xFFC62828)
/**
 * JvmName is needed because airRed and AirRed would both compile to a JVM getter named getAirRed.
 */
val airRed: Color @Composable @JvmName("airRedColor") get() = AirRed

/** ON AIR / OFF AIR sign with a broadcast mark, tinted by [state]. */
@Composable
fun OnAirSign(state: AirState, modifier: Modifier = Modifier) {
    // The spoken label has its own string for each of the four states, while the visible text only
    // tells OFF_AIR apart from the rest.
    val label = stringResource(
        when (state) {
            AirState.ON_AIR -> R.string.radio_on_air
            AirState.OFF_AIR -> R.string.radio_error
            AirState.TUNING -> R.string.radio_buffering
            AirState.PAUSED -> R.string.radio_paused
        }
    )
    val color = airColor(state)
    // clearAndSetSemantics drops the children's semantics, so screen readers hear only label and
    // not the sign text.
    Row(modifier.clearAndSetSemantics { contentDescription = label },
        verticalAlignment = Alignment.CenterVertically) {
        BroadcastMark(state, color)
        Spacer(Modifier.width(6.dp))
        Text(
            text = stringResource(
                if (state == AirState.OFF_AIR) R.string.sign_off_air else R.string.sign_on_air
            ),
            maxLines = 1,
            style = TextStyle(color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                fontFamily = SignFont, letterSpacing = 1.8.sp, lineHeight = 16.sp),
        )
    }
}

@Composable
private fun airColor(state: AirState): Color = when (state) {
    AirState.ON_AIR -> AirGreen
    AirState.OFF_AIR -> AirRed
    AirState.TUNING, AirState.PAUSED -> Muted
}

/** A dot with arcs: breathing on air, pulsing faster while tuning, struck through when off. */
@Composable
private fun BroadcastMark(state: AirState, color: Color) {
    // Only ON_AIR and TUNING animate. OFF_AIR and PAUSED get a null phase, so t falls back to 0
    // and their fixed alphas apply.
    val pulsing = state == AirState.ON_AIR || state == AirState.TUNING
    val duration = if (state == AirState.TUNING) TUNING_MS else BREATH_MS
    val phase = loopPhase(pulsing, duration, "onAirWaves")
    Canvas(Modifier.size(20.dp, 16.dp)) {
        val t = phase?.value ?: 0f
        val origin = center
        // Every size is a fraction of the canvas height. At 16px the dot radius is about 2.1px and
        // the arc radii are 4.8px and 7.84px.
        val unit = size.height
        val stroke = Stroke(width = unit * 0.1f, cap = StrokeCap.Round)
        drawCircle(color, radius = unit * 0.13f, center = origin)
        // Each pass draws two arcs of 84 degrees, one centred on the right of the dot (-42 to 42
        // degrees) and one on the left (138 to 222 degrees).
        repeat(2) { i ->
            val radius = unit * (0.30f + 0.19f * i)
            val alpha = when (state) {
                // With ON_AIR, the outer arc lags the inner one by 0.22 of a cycle, so the
                // brightness moves outward, with alpha ranging 0.30 to 1.0. With TUNING, the 0.5
                // offset puts the arcs in opposite phase, so they alternate between 0.20 and 0.80.
                AirState.ON_AIR -> 0.30f + 0.70f * wave(t - i * 0.22f)
                AirState.OFF_AIR -> 0.45f
                AirState.TUNING -> 0.20f + 0.60f * wave(t + i * 0.5f)
                AirState.PAUSED -> 0.60f
            }
            val size = Size(radius * 2, radius * 2)
            val top = Offset(origin.x - radius, origin.y - radius)
            drawArc(color.copy(alpha = alpha), startAngle = -42f, sweepAngle = 84f,
                useCenter = false, topLeft = top, size = size, style = stroke)
            drawArc(color.copy(alpha = alpha), startAngle = 138f, sweepAngle = 84f,
                useCenter = false, topLeft = top, size = size, style = stroke)
        }
        if (state == AirState.OFF_AIR) {
            // The strike runs from lower left to upper right across the whole mark.
            drawLine(color, Offset(size.width * 0.2f, unit * 0.92f),
                Offset(size.width * 0.8f, unit * 0.08f), strokeWidth = stroke.width * 1.2f,
                cap = StrokeCap.Round)
        }
    }
}

/**
 * Maps a cycle fraction to a sine between 0 and 1: t=0 gives 0.5, t=0.25 gives 1 and t=0.75 gives
 * 0. The period is 1, so the jump of the phase from 1 back to 0 leaves no visible step.
 */
private fun wave(t: Float): Float = ((sin(t * 2.0 * Math.PI) + 1.0) / 2.0).toFloat()

/** A 0..1 phase looping over [durationMillis], or null when not [active]. */
@Composable
private fun loopPhase(active: Boolean, durationMillis: Int, label: String): State<Float>? {
    // The early return means the infinite transition is created only while active.
    if (!active) {
        return null
    }
    val transition = rememberInfiniteTransition(label)
    // A linear tween from 0 to 1 that restarts every cycle. Callers read value inside their draw
    // lambdas.
    return transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis, easing = LinearEasing)), label = label)
}

/** A dotted line in the air colour; while tuning, a highlight sweeps along it. */
@Composable
fun AirLine(state: AirState, modifier: Modifier = Modifier) {
    val color = airColor(state)
    val phase = loopPhase(state == AirState.TUNING, TUNING_MS, "airLine")
    Canvas(modifier.fillMaxWidth().height(DOT_SIZE)) {
        val t = phase?.value ?: 0f
        val r = size.height / 2f
        val step = DOT_GAP.toPx()
        // Counts the dots that fit, with the first centre at r and the rest step apart. For
        // example, width 200px, r 1 and step 10 give 198/10 = 19, plus 1, so 20 dots.
        val count = ((size.width - r * 2f) / step).toInt() + 1
        // As t goes from 0 to 1, peak runs from -count*WAVE_SHARE to count*(1+WAVE_SHARE), so the
        // highlight enters and leaves wholly off the line. With 20 dots that is -3.6 to 23.6.
        val peak = t * (count + count * WAVE_SHARE * 2f) - count * WAVE_SHARE
        repeat(count) { i ->
            val alpha = when (state) {
                AirState.ON_AIR -> 0.9f
                AirState.OFF_AIR -> 0.9f
                // Alpha is 1.0 at the peak and falls linearly to 0.15 at a distance of
                // count*WAVE_SHARE. For example, 20 dots with peak 10 put dot 12 at 2/3.6 ≈ 0.56,
                // giving alpha ≈ 0.53.
                AirState.TUNING ->
                    0.15f + 0.85f * (1f - abs(i - peak).div(count * WAVE_SHARE)
                        .coerceAtLeast(0f).coerceAtMost(1f))
                AirState.PAUSED -> 0.9f
            }
            drawCircle(color.copy(alpha = alpha), radius = r, center = Offset(r + i * step, r))
        }
    }
}

/** Speaker glyph for the current sound: off, low or high. */
@Composable
fun SpeakerIcon(
    sound: RadioSound,
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = ICON_SIZE,
) {
    // isSilent is checked first, so a silent sound shows the off glyph whatever its volume. The
    // Icon has no description of its own.
    val res = when {
        sound.isSilent -> R.drawable.ic_volume_off
        sound.volume < 0.5f -> R.drawable.ic_volume_low
        else -> R.drawable.ic_volume_high
    }
    Icon(painterResource(res), contentDescription = null, tint = tint, modifier = modifier.size(size))
}

/** Equalizer glyph: three sliders with knobs at different heights. */
@Composable
fun EqIcon(color: Color, modifier: Modifier = Modifier, size: Dp = ICON_SIZE) {
    Canvas(modifier.size(size)) {
        val stroke = this.size.width * 0.08f
        // Each pair is the slider's x position and its knob's y position, both as fractions of the
        // canvas.
        listOf(0.22f to 0.64f, 0.50f to 0.30f, 0.78f to 0.54f).forEach { (x, knob) ->
            val cx = this.size.width * x
            drawLine(color.copy(alpha = 0.55f), Offset(cx, this.size.height * 0.10f),
                Offset(cx, this.size.height * 0.90f), strokeWidth = stroke, cap = StrokeCap.Round)
            drawCircle(color, radius = stroke * 1.6f, center = Offset(cx, this.size.height * knob))
        }
    }
}

/** Twin pause bars while playing, a play triangle otherwise. */
@Composable
fun PlayPauseIcon(playing: Boolean, tint: Color, modifier: Modifier = Modifier, size: Dp = ICON_SIZE) {
    Canvas(modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        if (playing) {
            // Each bar is 20% of the width, placed at 22% and 58%, which leaves a 16% gap between
            // them.
            val bar = w * 0.20f
            drawRoundRect(tint, topLeft = Offset(w * 0.22f, h * 0.16f),
                size = Size(bar, h * 0.68f), cornerRadius = CornerRadius(bar / 2f))
            drawRoundRect(tint, topLeft = Offset(w * 0.58f, h * 0.16f),
                size = Size(bar, h * 0.68f), cornerRadius = CornerRadius(bar / 2f))
        } else {
            val triangle = Path().apply {
                moveTo(w * 0.26f, h * 0.14f)
                lineTo(w * 0.86f, h * 0.5f)
                lineTo(w * 0.26f, h * 0.86f)
                close()
            }
            // Fill, then stroke the path with round joins to soften the corners.
            drawPath(triangle, tint)
            // Half of the stroke lies outside the path, so the drawn triangle reaches slightly
            // beyond its vertices.
            drawPath(triangle, tint,
                style = Stroke(width = w * 0.10f, join = StrokeJoin.Round))
        }
    }
}

/** A round-capped X glyph. */
@Composable
fun CloseIcon(color: Color, modifier: Modifier = Modifier, size: Dp = ICON_SIZE) {
    Canvas(modifier.size(size)) {
        val w = this.size.width
        // Width serves for both axes; size(size) makes the canvas square.
        val inset = w * 0.22f
        val far = w * 0.78f
        val stroke = w * 0.09f
        drawLine(color, Offset(inset, inset), Offset(far, far),
            strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(far, inset), Offset(inset, far),
            strokeWidth = stroke, cap = StrokeCap.Round)
    }
}

/** A [GlyphButton] of the given square size. */
@Composable
fun SmallGlyphButton(
    description: String,
    onClick: () -> Unit,
    size: Dp = BUTTON_SIZE,
    content: @Composable () -> Unit,
) {
    // Only the size modifier is passed; this wrapper takes no outer modifier.
    GlyphButton(description, onClick, Modifier.size(size), content)
}

/** A +/- step button showing [glyph] as text. */
@Composable
fun StepButton(glyph: String, description: String, onClick: () -> Unit) {
    SmallGlyphButton(description, onClick) {
        Text(glyph, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun MuteButton(sound: RadioSound, onToggle: () -> Unit) {
    // The description names what a tap will do: unmute while silent, mute otherwise.
    SmallGlyphButton(stringResource(if (sound.isSilent) R.string.sound_unmute else R.string.sound_mute),
        onToggle) {
        SpeakerIcon(sound, if (sound.isSilent) AirRed else Ink)
    }
}

/** A rounded rail with a dot at [level]. When [centered], the coloured fill grows from a
 *  centre mark to the dot; otherwise from the rail's start. [onChange] makes the bar
 *  tappable, draggable and adjustable through accessibility. */
@Composable
fun LevelBar(
    level: Float,
    color: Color,
    modifier: Modifier = Modifier,
    centered: Boolean = false,
    onChange: ((Float) -> Unit)? = null,
) {
    val line = Line
    // Rememberable pointer handlers must not see yesterday's lambda after a recomposition.
    val latestOnChange = rememberUpdatedState(onChange)
    // Without onChange, no gestures or setProgress action are attached, so the bar only displays
    // the level.
    val drag = if (onChange == null) {
        Modifier
    } else {
        Modifier
            // Tap and drag positions are both mapped from widget pixels, inset by the knob radius.
            .pointerInput(Unit) {
                // Maps x to a level across the inset track. With width 200px and r 10, a tap at
                // x=10 gives 0, x=100 gives 90/180 = 0.5, and x=195 is clamped to 1.
                val r = KNOB_RADIUS.toPx()
                detectTapGestures { offset ->
                    latestOnChange.value?.invoke(
                        ((offset.x - r) / (size.width - 2 * r)).coerceIn(0f, 1f))
                }
            }
            .pointerInput(Unit) {
                val r = KNOB_RADIUS.toPx()
                // Uses the absolute finger position, not the drag delta, so the level jumps to the
                // finger. Consuming the change keeps the event from reaching other handlers.
                detectHorizontalDragGestures { change, _ ->
                    change.consume()
                    latestOnChange.value?.invoke(
                        ((change.position.x - r) / (size.width - 2 * r)).coerceIn(0f, 1f))
                }
            }
            .semantics(mergeDescendants = false) {
                // Lets accessibility services set the level.
                setProgress { target ->
                    latestOnChange.value?.invoke(target.coerceIn(0f, 1f))
                    // Returning true reports that the action was handled.
                    true
                }
            }
    }
    // The range info is set whether or not onChange exists, so the current level is always exposed
    // to accessibility.
    Canvas(
        modifier.height(24.dp).then(drag).semantics(mergeDescendants = false) {
            progressBarRangeInfo =
                ProgressBarRangeInfo(level.coerceIn(0f, 1f), 0f..1f, 0)
        },
    ) {
        val r = KNOB_RADIUS.toPx()
        val thickness = Dp(3f).toPx()
        // Centres the rail vertically in the 24dp height.
        val y = (size.height - thickness) / 2f
        val corner = CornerRadius(thickness / 2f)
        val trackLeft = r
        val trackWidth = size.width - 2 * r
        drawRoundRect(line, topLeft = Offset(trackLeft, y),
            size = Size(trackWidth, thickness), cornerRadius = corner)
        // With width 200px, r 10 and level 0.25, the track is 180px wide and dotX = 10 + 45 = 55.
        val dotX = r + trackWidth * level.coerceIn(0f, 1f)
        // Centred fill runs from the centre mark to the dot; otherwise from the rail's start.
        val origin = if (centered) r + trackWidth / 2f else r
        // In the centred case with those numbers, origin is 100, so the fill starts at min(100,
        // 55) = 55 and is 45px wide. Taking min and abs lets it grow either way.
        val filled = abs(dotX - origin)
        drawRoundRect(color, topLeft = Offset(min(origin, dotX), y),
            size = Size(filled, thickness), cornerRadius = corner)
        if (centered) {
            // The centre tick runs from one thickness above the rail's top to one thickness below
            // its bottom.
            drawLine(line, Offset(origin, y - thickness), Offset(origin, y + 2f * thickness),
                strokeWidth = 1.dp.toPx())
        }
        drawCircle(color, radius = r, center = Offset(dotX, size.height / 2f))
    }
}

/** Mute button and volume bar, with optional -/+ step buttons around the bar. */
@Composable
fun VolumeControl(
    sound: RadioSound,
    showSteps: Boolean,
    actions: SoundActions,
    modifier: Modifier = Modifier,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        MuteButton(sound, actions.onMute)
        if (showSteps) {
            // The remember keys on actions, so each step lambda is rebuilt only when actions
            // changes.
            StepButton("\u2212", stringResource(R.string.sound_volume_down),
                remember(actions) { { actions.onStepVolume(-1) } })
        }
        LevelBar(
            sound.volume,
            if (sound.isMuted) Muted else FocusInk,
            Modifier.weight(1f),
            onChange = actions.onVolume,
        )
        if (showSteps) {
            StepButton("+", stringResource(R.string.sound_volume_up),
                remember(actions) { { actions.onStepVolume(1) } })
        }
    }
}
