/*
 * Builds the player's subtitle settings panel and the "sync by ear" overlay in Compose.
 * SubtitlePanel lays out a scrolling column: a title, a fixed sequence of item objects that each
 * draw themselves through Content(), and an optional hint. SubtitleRow is the shared focusable row
 * layout. SubtitleSync shows the cue being heard and collects the answer from a tap anywhere on
 * the overlay, a click on a choice, or an OK key press caught by SyncChoice. Both screens wait one
 * frame before requesting focus and wrap the request in runCatching, so a requester that is not
 * attached yet does not crash the screen.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R
import com.telnelix.tv.domain.Cue
import com.telnelix.tv.domain.Hearing
import java.util.Locale
import kotlin.math.abs

/**
 * Reads look from settings on each recomposition and passes it, with settings, to every item. The
 * windy hint is shown only when showHint is true. The reset row is shown only while delayMs is
 * non-zero: with delayMs = 500 it is there, and with 0 it is gone.
 */
@Composable
fun SubtitlePanel(
    settings: SubtitleSettings,
    showHint: Boolean,
    hearing: Hearing,
    modifier: Modifier = Modifier,
    onSyncByEar: () -> Unit
) {
    val look = settings.look
    val configuration = LocalConfiguration.current

    // The top item (subtitles on/off) gets focus when the panel opens;
    // it waits one frame, until the list is laid out.
    val firstFocus = remember { FocusRequester() }
    // Keyed on Unit, so this runs once while the panel stays in composition. Later recompositions
    // do not pull focus back to the top row after the user has moved away.
    LaunchedEffect(Unit) {
        withFrameMillis {}
        runCatching { firstFocus.requestFocus() }
    }
    // These are resource ids, and their order must match the look's numeric values. Swapping two
    // entries would make a value show the wrong label.
    val sizeLabels = listOf(
        R.string.subs_size_small,
        R.string.subs_size_normal,
        R.string.subs_size_large,
        R.string.subs_size_huge
    )
    val liftLabels = listOf(R.string.subs_low, R.string.subs_mid, R.string.subs_high)
    val colorLabels = listOf(
        R.string.subs_white,
        R.string.subs_yellow,
        R.string.subs_cyan,
        R.string.subs_green
    )
    val fontLabels = listOf(
        R.string.subs_font_plain,
        R.string.subs_font_serif,
        R.string.subs_font_mono,
        R.string.subs_font_hand
    )
    val edgeLabels = listOf(
        R.string.subs_edge_outline,
        R.string.subs_edge_shadow,
        R.string.subs_edge_none
    )

    // Wide screens (600 dp and up) get a panel of PANEL_WIDTH,
    // narrow ones the full width. The tap blocker catches taps on the panel.
    val fullHeight = modifier.fillMaxHeight()
    // The same 600 dp test also picks the start padding below. For example, screenWidthDp = 720
    // gives PANEL_WIDTH and PANEL_START, while 411 gives full width and a 20 dp start. The
    // horizontal gradient fades from transparent at the left edge to the scrim.
    val panelModifier = (if (configuration.screenWidthDp >= 600) {
        fullHeight.width(PANEL_WIDTH)
    } else {
        fullHeight.fillMaxWidth()
    })
        .background(
            Brush.horizontalGradient(
                listOf(Color.Transparent, scrim, scrim)
            )
        )
        .pointerInput(Unit) { detectTapGestures { } }

    Box(modifier = panelModifier, contentAlignment = Alignment.TopStart) {
        // The safe-drawing insets keep rows clear of system bars and cutouts. The contentPadding
        // adds space inside the scrolling area, so the first and last rows can still scroll into
        // full view.
        LazyColumn(
            modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing),
            contentPadding = PaddingValues(
                start = if (configuration.screenWidthDp >= 600) PANEL_START else 20.dp,
                top = 20.dp, end = 24.dp, bottom = 20.dp
            )
        ) {
            item {
                Text(
                    stringResource(R.string.subs_title),
                    color = playerMuted,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge
                )
            }
            item {
                // This is the only item that receives firstFocus, so the one-frame focus request
                // in the LaunchedEffect lands on this row.
                SubtitleShowItem(settings, firstFocus, look).run { Content() }
            }
            // Each label list is indexed by the look's own value: size, font and colour in 0..3,
            // edge and lift in 0..2.
            item { SubtitleSizeItem(sizeLabels, look, settings).run { Content() } }
            item { SubtitleFontItem(fontLabels, look, settings).run { Content() } }
            item { SubtitleColorItem(colorLabels, look, settings).run { Content() } }
            item { SubtitleEdgeItem(edgeLabels, look, settings).run { Content() } }
            item { SubtitleLiftItem(liftLabels, look, settings).run { Content() } }
            item { SubtitleBoldItem(settings, look).run { Content() } }
            item { SubtitleSyncItem(look).run { Content() } }
            item { SubtitleAutoItem(settings, look).run { Content() } }
            item { SubtitleAutoStatusItem(look, hearing).run { Content() } }
            item { SubtitleSyncByEarItem(onSyncByEar).run { Content() } }
            // The hint sits between the sync-by-ear row and the Earlier/Later rows, so it only
            // changes how far down those rows are.
            if (showHint) item {
                Text(
                    text = stringResource(R.string.subs_windy_hint),
                    modifier = Modifier.padding(
                        start = 14.dp, top = 8.dp, end = 10.dp, bottom = 6.dp
                    ),
                    color = playerMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            item { SubtitleEarlierItem(settings, look).run { Content() } }
            item { SubtitleLaterItem(settings, look).run { Content() } }
            if (look.delayMs != 0) item { SubtitleResetItem(settings, look).run { Content() } }
        }
    }
}

/** Signed offset in seconds, instead of milliseconds. */
internal fun delayLabel(delayMs: Int): String {
    // Formats the magnitude and adds the sign separately. For example, -1500 gives "1.5", then
    // "−1.5 s" with a Unicode minus. In a locale with a comma decimal separator, 2000 gives "+2,0
    // s". The sign follows the raw value, so 40 gives "+0.0 s" even though the number rounds to
    // zero.
    val seconds = "%.1f".format(Locale.getDefault(), abs(delayMs) / 1000.0)
    return when {
        delayMs > 0 -> "+$seconds s"
        delayMs < 0 -> "−$seconds s"
        else -> "0 s"
    }
}

/**
 * A row in the subtitle panel, focusable by D-pad. The value and the
 * optional extra (e.g. "+") lie inside the focusable area.
 */
@Composable
internal fun SubtitleRow(
    title: String,
    value: String?,
    onClick: () -> Unit,
    requester: FocusRequester? = null,
    extra: (@Composable () -> Unit)? = null
) {
    // The caller can pass requester to make this row the focus target. Pressable supplies the
    // focused flag that drives the bar, the title weight and nothing else.
    Pressable(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        requester = requester,
        focusScale = 1.02f
    ) { focused ->
        Row(
            modifier = Modifier.padding(vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // When unfocused, the bar is drawn transparent rather than removed. This keeps its 3
            // dp width and the spacer in place, so the title does not shift sideways as focus
            // moves.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(24.dp)
                    .background(
                        if (focused) yellow else Color.Transparent,
                        RoundedCornerShape(50)
                    )
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets the title take all the leftover width, which pushes the value and
            // the extra to the row's end.
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontWeight = if (focused) FontWeight.Black else FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
            // A null value draws no value text at all, and the title still fills the row.
            value?.let {
                Text(
                    it,
                    color = yellow,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            extra?.invoke()
        }
    }
}

/**
 * Syncing the subtitles "by ear": the user shows which line they
 * are hearing right now.
 */
@Composable
fun BoxScope.SubtitleSync(
    cue: Cue?,
    onHeard: (Cue) -> Unit,
    onOther: () -> Unit,
    onCancel: () -> Unit
) {
    // One requester is shared. The Now choice holds it when there is a cue, and Cancel holds it
    // when there is none, so only one choice is attached to it at a time.
    val firstFocus = remember { FocusRequester() }
    // Focus is requested only after one frame; again whenever it changes whether
    // there is a line.
    LaunchedEffect(cue == null) {
        withFrameMillis {}
        runCatching { firstFocus.requestFocus() }
    }
    // The listener of the whole area reads the current state through this
    // reference, otherwise it would only see the first value.
    val current = rememberUpdatedState(cue)
    Box(
        modifier = Modifier
            .matchParentSize()
            .background(
                Brush.verticalGradient(
                    0f to scrim,
                    0.45f to Color.Black.copy(alpha = 0.35f),
                    1f to Color.Transparent
                )
            )
            // A tap on the area counts as "Now".
            .pointerInput(Unit) {
                // pointerInput(Unit) is never restarted, so the handler gets the State object, not
                // a cue value. Each new gesture then reaches the cue that is current at that
                // moment.
                awaitEachGesture { awaitFirstDownAndHear(onHeard, current) }
            }
    )
    Column(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 48.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The heading tells the user either that no line is available or to wait and listen.
        Text(
            stringResource(if (cue == null) R.string.subs_no_line else R.string.subs_wait_title),
            color = playerMuted,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelLarge
        )
        cue?.let {
            Text(
                "„${it.text}”",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Now and Other exist only when there is a cue. Without one, the row holds just
            // Cancel, which then takes the focus.
            cue?.let {
                SyncChoice(
                    label = stringResource(R.string.subs_now),
                    isMain = true,
                    requester = firstFocus,
                    onClick = { onHeard(it) },
                    // Center/Enter counts on the press (KeyDown), not
                    // on release; held keys count only once.
                    onKeyDown = { onHeard(it) }
                )
                SyncChoice(
                    label = stringResource(R.string.subs_other),
                    onClick = onOther
                )
            }
            SyncChoice(
                label = stringResource(R.string.film_next_cancel),
                requester = if (cue == null) firstFocus else null,
                onClick = onCancel
            )
        }
    }
}

/** Underlined text button. */
@Composable
private fun SyncChoice(
    label: String,
    onClick: () -> Unit,
    isMain: Boolean = false,
    requester: FocusRequester? = null,
    onKeyDown: (() -> Unit)? = null
) {
    // The key handler is attached only when onKeyDown is given, which in this file means only for
    // the Now choice.
    Pressable(
        onClick = onClick,
        modifier = if (onKeyDown != null) Modifier.onPreviewKeyEvent {
            val isOk = it.key == Key.DirectionCenter || it.key == Key.Enter ||
                it.key == Key.NumPadEnter
            // repeatCount comes from the Android KeyEvent. A held key produces repeats with counts
            // above zero, and those are ignored here.
            if (isOk && it.type == KeyEventType.KeyDown && it.nativeKeyEvent.repeatCount == 0) {
                onKeyDown()
            }
            // Returning isOk consumes every OK-key event, including key-up and repeats, so
            // handlers below this one never act on them and onHeard is not triggered twice. Other
            // keys return false and pass on for D-pad navigation.
            isOk
        } else Modifier,
        requester = requester,
        focusScale = 1.08f
    ) { focused ->
        Text(
            label,
            modifier = Modifier
                .underline(if (focused) yellow else Color.Transparent, width = 40.dp)
                .padding(horizontal = 6.dp, vertical = 6.dp),
            color = if (focused || isMain) yellow else Color.White,
            fontWeight = FontWeight.Black,
            style = if (isMain) MaterialTheme.typography.headlineSmall
            else MaterialTheme.typography.titleMedium
        )
    }
}
