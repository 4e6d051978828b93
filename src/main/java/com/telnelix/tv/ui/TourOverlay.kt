package com.telnelix.tv.ui

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import android.graphics.Typeface
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnelix.tv.R
import com.telnelix.tv.domain.TourTarget
import com.telnelix.tv.domain.captionLeft
import com.telnelix.tv.domain.isCaptionAbove
import kotlin.math.min
import kotlin.math.roundToInt

/** Catalog of where the tour's targets lie. */
val LocalTourTargets = staticCompositionLocalOf<TourTargets?> { null }

/**
 * Marks an element as a tour target. Its bounds are recorded in window coordinates.
 * Outside a tour there is no catalog, and the modifier does nothing.
 */
fun Modifier.tourTarget(target: TourTarget): Modifier = composed {
    // Outside a tour there is no catalog, so the modifier adds no layout callback at all.
    val targets = LocalTourTargets.current ?: return@composed Modifier
    // Bounds are reported on every position change, in window coordinates. The overlay subtracts
    // its own origin.
    Modifier.onGloballyPositioned { targets.report(target, it.boundsInWindow()) }
}

/**
 * Tour overlay: dims the screen, cuts out and highlights the current target, and shows
 * a caption beside it. Right, center or Enter go forward, left goes back;
 * the system Back and "Skip" end the tour.
 */
@Composable
fun TourOverlay(
    steps: List<TourTarget>,
    targets: TourTargets,
    onFinish: () -> Unit,
    dim: Float = PICTURE_DIM,
) {
    // remember(steps) sets the step back to the first one whenever a list that is not equal to the
    // old one arrives.
    var index by remember(steps) { mutableIntStateOf(0) }
    // An empty list or an index past the end composes nothing, and onFinish is not called.
    val step = steps.getOrNull(index) ?: return
    val isLast = index == steps.lastIndex
    val next: () -> Unit = {
        if (isLast) onFinish() else index += 1
    }
    val back: () -> Unit = {
        if (index > 0) index -= 1
    }

    // the root layer's coordinates in the window: all rectangles are measured from it
    var rootOrigin by remember { mutableStateOf(Offset.Zero) }
    val requester = remember { FocusRequester() }
    val density = LocalDensity.current
    // Window bounds minus the overlay's own origin give root coordinates, widened by HOLE_PADDING.
    // For example, window bounds (100,200)-(300,260) with origin (0,24) and a density of 2 become
    // (88,164)-(312,248). The result is null until the target has reported its bounds.
    val hole = targets.boundsOf(step)?.translate(-rootOrigin)?.inflate(with(density) { HOLE_PADDING.toPx() })

    // animatedRect returns before its animations while the hole is null, so their state is
    // dropped. The first hole after a null one appears in place without moving in.
    val animatedHole = animatedRect(hole)
    val pulse by rememberInfiniteTransition("tourGlow").animateFloat(
        initialValue = 0.55f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(GLOW_PULSE_MS, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "tourGlow",
    )

    // take focus at once, so the remote's keys go to the tour
    LaunchedEffect(Unit) {
        // If focus cannot be taken, the failure is ignored, and taps and the links still work.
        runCatching { requester.requestFocus() }
    }
    // Back ends the tour from any step; it does not go back a step.
    BackHandler(onBack = onFinish)

    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { rootOrigin = it.positionInWindow() }
            // a tap on the screen is the next step
            .pointerInput(index) { detectTapGestures(onTap = { next() }) }
            .focusRequester(requester)
            .focusable()
            // remote: right/center forward, left back; other keys
            // are swallowed, except Back
            .onKeyEvent { event ->
                when {
                    // Returning false lets Back propagate to the BackHandler, which ends the tour.
                    event.key == Key.Back -> false // Back is handled by the BackHandler
                    // Only the first KeyDown of a press counts, so holding Right does not run
                    // through several steps. KeyUp, repeats and unhandled keys return true and
                    // never reach the screen below.
                    event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount == 0 ->
                        when (event.key) {
                            Key.DirectionRight, Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                                next()
                                true
                            }

                            Key.DirectionLeft -> {
                                back()
                                true
                            }

                            else -> true
                        }

                    else -> true
                }
            },
    ) {
        // The dim with its cutout: a separate layer, so that BlendMode.Clear
        // punches through the dim only.
        Canvas(
            Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
        ) {
            // Callers may pass PAGE_DIM (0.9) for a darker backdrop than the default PICTURE_DIM
            // (0.68).
            drawRect(Color.Black.copy(alpha = dim))
            val h = animatedHole ?: return@Canvas
            // This is the same test placedBeside uses, so the leader points toward the caption.
            // Here it is applied to the animated hole, though, so it can flip sides before the
            // move ends.
            val above = isCaptionAbove(h.center.y, size.height)
            drawLight(h, pulse, above)
        }

        // The caption is placed beside the target, with no position animation.
        Caption(
            step = step,
            stepIndex = index + 1,
            total = steps.size,
            isLast = isLast,
            onNext = next,
            onBack = if (index > 0) back else null,
            modifier = Modifier.placedBeside(hole),
        )

        // "Skip" leaves the tour from any step.
        SkipLink(onSkip = onFinish, modifier = Modifier.align(Alignment.TopEnd))
    }
}

/** Moves a rectangle smoothly to its new position. */
@Composable
private fun animatedRect(rect: Rect?): Rect? {
    rect ?: return null
    val spec = tween<Float>(MOVE_MS, easing = FastOutSlowInEasing)
    val left by animateFloatAsState(rect.left, spec, label = "tourLeft")
    val top by animateFloatAsState(rect.top, spec, label = "tourTop")
    val right by animateFloatAsState(rect.right, spec, label = "tourRight")
    val bottom by animateFloatAsState(rect.bottom, spec, label = "tourBottom")
    return Rect(left, top, right, bottom)
}

/**
 * Cuts the target out of the dim and draws a blurred glow around it, fading
 * rings, an outline and a leader to the caption. [pulse] sets the glow's brightness; above, the
 * side that the leader points to.
 */
private fun DrawScope.drawLight(hole: Rect, pulse: Float, above: Boolean) {
    // A target with an aspect ratio below 1.6 gets a fully rounded cutout. For example, 100×80 has
    // a ratio of 1.25, giving a radius of 40. A 300×60 target has a ratio of 5, giving 16 dp
    // corners.
    val small = hole.width / hole.height < ROUND_RATIO
    val radius = if (small) minOf(hole.width, hole.height) / 2 else 16.dp.toPx()
    val corner = CornerRadius(radius)
    // the hole in the dim
    drawRoundRect(Color.Black, hole.topLeft, hole.size, corner, blendMode = BlendMode.Clear)
    // Glow: an outline blurred by Android's native blur mask.
    val haloPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = GLOW_WIDTH.toPx()
        color = yellow.copy(alpha = pulse * GLOW_ALPHA).toArgb()
        maskFilter = BlurMaskFilter(GLOW_BLUR.toPx(), BlurMaskFilter.Blur.NORMAL)
    }
    drawContext.canvas.nativeCanvas.drawRoundRect(
        hole.left,
        hole.top,
        hole.right,
        hole.bottom,
        radius,
        radius,
        haloPaint,
    )
    // Rings sit 4, 8, 12 and 16 dp outside the hole. Their corner radius grows by the same amount
    // so they stay concentric. Their alpha runs from 0.35·pulse down to a quarter of that.
    repeat(GLOW_RINGS) { index: Int ->
        val ringExtra = RING_STEP.toPx() * (index + 1)
        val ring = hole.inflate(ringExtra)
        // the rings fade outwards
        drawRoundRect(
            color = yellow.copy(alpha = RING_ALPHA * pulse * (GLOW_RINGS - index) / GLOW_RINGS),
            topLeft = ring.topLeft,
            size = ring.size,
            cornerRadius = CornerRadius(radius + ringExtra),
            style = Stroke(1.5.dp.toPx()),
        )
    }
    drawRoundRect(yellow, hole.topLeft, hole.size, corner, style = Stroke(2.dp.toPx()))

    // leader to the caption
    val stroke = 2.dp.toPx()
    val cx = hole.center.x
    // The leader starts 14 dp beyond the hole edge and runs 18 dp. placedBeside keeps 42 dp, which
    // puts the caption 10 dp past the dot.
    val from = if (above) hole.top - LEADER_GAP.toPx() else hole.bottom + LEADER_GAP.toPx()
    val to = if (above) from - LEADER_LENGTH.toPx() else from + LEADER_LENGTH.toPx()
    drawLine(yellow, Offset(cx, from), Offset(cx, to), strokeWidth = stroke, cap = StrokeCap.Round)
    drawCircle(yellow, radius = 3.dp.toPx(), center = Offset(cx, to))
}

/**
 * Places the caption above or below the target, within the screen. With no target the caption
 * sits in the center.
 */
private fun Modifier.placedBeside(hole: Rect?): Modifier = layout { measurable, constraints ->
    val margin = CAPTION_MARGIN.roundToPx()
    // The caption is 400 dp wide but never wider than the screen minus both margins. For example,
    // a 360 dp screen gives 312 dp.
    val boxWidth = min(CAPTION_WIDTH.roundToPx(), (constraints.maxWidth - margin * 2).coerceAtLeast(0))
    val placeable = measurable.measure(Constraints(boxWidth, boxWidth, 0, constraints.maxHeight))
    val width = constraints.maxWidth
    val height = constraints.maxHeight
    val gap = (LEADER_GAP + LEADER_LENGTH + 10.dp).roundToPx()
    // The layout takes the whole overlay size, so placement uses the same root coordinates as the
    // hole.
    layout(width, height) {
        if (hole == null) {
            // With no hole, the caption is centred both ways.
            placeable.place((width - boxWidth) / 2, (height - placeable.height) / 2)
            return@layout
        }
        // The horizontal position is computed by captionLeft from the hole centre, caption width,
        // screen width and margin.
        val x = captionLeft(hole.center.x, boxWidth.toFloat(), width.toFloat(), margin.toFloat()).roundToInt()
        val y = if (isCaptionAbove(hole.center.y, height.toFloat())) {
            (hole.top - gap - placeable.height).roundToInt().coerceAtLeast(margin)
        } else {
            (hole.bottom + gap).roundToInt().coerceAtMost(height - placeable.height - margin)
        }
        placeable.place(x, y)
    }
}

@Composable
private fun Caption(
    step: TourTarget,
    stepIndex: Int,
    total: Int,
    isLast: Boolean,
    onNext: () -> Unit,
    onBack: (() -> Unit)?,
    modifier: Modifier,
) {
    val (title, body) = tourText(step)
    Column(modifier) {
        Text(
            text = stringResource(R.string.tour_step, stepIndex, total),
            style = TextStyle(
                color = yellow,
                fontSize = 14.sp,
                fontFamily = CounterFont,
                letterSpacing = 2.sp,
            ),
        )
        Spacer(Modifier.height(6.dp))
        Text(stringResource(title), color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(4.dp))
        Text(
            text = stringResource(body),
            color = Color.White.copy(alpha = 0.86f),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(14.dp))
        // "←" is not shown on the first step.
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) {
                TourLink(stringResource(R.string.tour_back), primary = false, onClick = onBack)
                Spacer(Modifier.width(22.dp))
            }
            TourLink(
                text = stringResource(if (isLast) R.string.tour_done else R.string.tour_next),
                primary = true,
                onClick = onNext,
            )
        }
    }
}

/** A tour text button; it takes no focus, the overlay handles the remote. */
@Composable
private fun TourLink(
    text: String,
    primary: Boolean,
    onClick: () -> Unit,
) {
    Pressable(
        onClick = onClick,
        modifier = Modifier.focusProperties { canFocus = false },
    ) {
        // the main button is yellow with a right arrow, the secondary one muted with a left arrow
        Text(
            text = if (primary) "$text  →" else "←  $text",
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 10.dp)
                .underline(if (primary) yellow else Color.White.copy(alpha = 0.35f), 2.dp),
            color = if (primary) yellow else Color.White.copy(alpha = 0.8f),
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

@Composable
private fun SkipLink(
    onSkip: () -> Unit,
    modifier: Modifier,
) {
    // The insets padding keeps the link clear of system bars and cutouts.
    Box(
        modifier
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        // Like TourLink, this is not focusable, so it can be reached by touch only.
        Pressable(
            onClick = onSkip,
            modifier = Modifier.focusProperties { canFocus = false },
        ) {
            Text(
                text = stringResource(R.string.tour_skip),
                modifier = Modifier
                    .padding(horizontal = 0.dp, vertical = 6.dp)
                    .underline(Color.White.copy(alpha = 0.35f), 2.dp),
                color = Color.White.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/** Title and text of the caption for a tour target. */
private fun tourText(target: TourTarget): Pair<Int, Int> = when (target) {
    TourTarget.TV_INFO -> R.string.tour_tv_info to R.string.tour_tv_info_body
    TourTarget.TV_PREV -> R.string.tour_tv_prev to R.string.tour_tv_prev_body
    TourTarget.TV_NEXT -> R.string.tour_tv_next to R.string.tour_tv_next_body
    TourTarget.TV_FAVORITE -> R.string.tour_tv_favorite to R.string.tour_tv_favorite_body
    TourTarget.TV_GUIDE -> R.string.tour_tv_guide to R.string.tour_tv_guide_body
    TourTarget.TV_FILL -> R.string.tour_tv_fill to R.string.tour_tv_fill_body
    TourTarget.TV_HD -> R.string.tour_tv_hd to R.string.tour_tv_hd_body
    TourTarget.TV_SERVERS -> R.string.tour_tv_servers to R.string.tour_tv_servers_body
    TourTarget.TV_HELP -> R.string.tour_tv_help to R.string.tour_tv_help_body
    TourTarget.TV_BACK -> R.string.tour_tv_back to R.string.tour_tv_back_body
    TourTarget.TV_NOW -> R.string.tour_tv_now to R.string.tour_tv_now_body
    TourTarget.TV_KEYS -> R.string.tour_tv_keys to R.string.tour_tv_keys_body
    TourTarget.RADIO_STATION -> R.string.tour_radio_station to R.string.tour_radio_station_body
    TourTarget.RADIO_ON_AIR -> R.string.tour_radio_on_air to R.string.tour_radio_on_air_body
    TourTarget.RADIO_VOLUME -> R.string.tour_radio_volume to R.string.tour_radio_volume_body
    TourTarget.RADIO_EQ -> R.string.tour_radio_eq to R.string.tour_radio_eq_body
    TourTarget.RADIO_PLAY -> R.string.tour_radio_play to R.string.tour_radio_play_body
    TourTarget.RADIO_STOP -> R.string.tour_radio_stop to R.string.tour_radio_stop_body
}

// how long the highlight takes to move between steps
private const val MOVE_MS = 320

const val PAGE_DIM = 0.9f
private const val PICTURE_DIM = 0.68f
private const val GLOW_RINGS = 4
private val GLOW_WIDTH = 6.dp // width of the glow's outline
private val GLOW_BLUR = 14.dp // blur radius of the blur mask
private const val GLOW_ALPHA = 0.95f // highest opacity of the glow
private const val GLOW_PULSE_MS = 1100 // duration of one pulse cycle
private val RING_STEP = 4.dp
private const val RING_ALPHA = 0.35f
private val LEADER_LENGTH = 18.dp
private val LEADER_GAP = 14.dp
private val CounterFont = FontFamily(Typeface.create("sans-serif-condensed", Typeface.BOLD))
private val HOLE_PADDING = 6.dp
private val CAPTION_WIDTH = 400.dp
private val CAPTION_MARGIN = 24.dp

/** Below this aspect ratio the cutout is fully rounded, otherwise it gets 16 dp corners. */
private const val ROUND_RATIO = 1.6f
