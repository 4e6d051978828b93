package com.telnelix.tv.ui

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telnelix.tv.R
import com.telnelix.tv.data.Programme
import com.telnelix.tv.domain.fromNow
import com.telnelix.tv.domain.onNow
import com.telnelix.tv.domain.progressOf
import com.telnelix.tv.domain.upNext

import java.util.Date

/** Re-key the big list occasionally so "now/next" stays roughly current while open. */
private const val GUIDE_REFRESH_MS = 5 * 60 * 1000L

/**
 * This is composable because it reads LocalContext to pick the locale's time format.
 */
@Composable
private fun clock(timeMs: Long): String {
    val ctx = LocalContext.current
    val fmt = DateFormat.getTimeFormat(ctx)
    // DateFormat.getTimeFormat follows the device's 12/24-hour setting. Keying on fmt as well as timeMs
    // re-formats when that setting changes.
    return remember(timeMs, fmt) { fmt.format(Date(timeMs)) }
}

/** Compact two-line "On now …" / "Up next …" strip; renders nothing if neither is found. */
@Composable
fun NowNext(guide: List<Programme>, nowMs: Long) {
    val now = onNow(guide, nowMs)
    val next = upNext(guide, nowMs)
    // Return before the Column so an empty guide adds no top padding.
    if (now == null && next == null) return
    Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (now != null) {
            GuideLine(stringResource(R.string.guide_now), "${clock(now.start)}–${clock(now.stop)}", now.title, true)
            // "Now" progress bar: yellow fill on a faint track.
            Box(
                Modifier
                    .padding(top = 4.dp, bottom = 4.dp)
                    .width(160.dp)
                    .height(3.dp)
                    .background(Color.White.copy(alpha = 0.18f), RoundedCornerShape(50)),
                contentAlignment = Alignment.TopStart,
            ) {
                // fillMaxWidth takes a fraction from 0 to 1 of the 160 dp track. For example, 0.25
                // fills 40 dp.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(progressOf(now, nowMs))
                        .background(yellow, RoundedCornerShape(50)),
                )
            }
        }
        // "Up next" shows only its start time, unlike the start–stop range on the "now" line.
        if (next != null) GuideLine(stringResource(R.string.guide_next), clock(next.start), next.title, false)
    }
}

@Composable
private fun GuideLine(label: String, time: String, title: String, isNow: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            label.uppercase(),
            color = if (isNow) yellow else playerMuted,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Black,
        )
        // Fixed gaps keep label, time and title aligned across the two lines.
        Spacer(Modifier.width(8.dp))
        Text(time, color = playerMuted, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.width(10.dp))
        Text(
            title,
            color = if (isNow) Color.White else Color.White.copy(alpha = 0.85f),
            style = if (isNow) MaterialTheme.typography.bodySmall else MaterialTheme.typography.labelMedium,
            fontWeight = if (isNow) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Full-height guide panel: a fixed-width column on wide screens, full width on narrow ones,
 * listing the upcoming programmes with the one on now highlighted. D-pad to scroll.
 */
@Composable
fun GuidePanel(guide: List<Programme>, nowMs: Long, modifier: Modifier = Modifier) {
    // 600 dp is the width where the panel switches from full width to a fixed 460 dp column.
    val wide = LocalConfiguration.current.screenWidthDp >= 600
    // Upcoming programmes, recomputed only when the guide or the coarse (5-min) tick changes.
    val items = remember(guide, nowMs / GUIDE_REFRESH_MS) { fromNow(guide, nowMs) }
    // This requester is attached only to row 0. With an empty list nothing is attached and
    // requestFocus throws, which is why the request is wrapped in runCatching.
    val focus = remember { FocusRequester() }
    // Give the first row D-pad focus when the panel opens.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Translucent gradient backdrop behind the panel only, so the live stream stays visible beside it.
    val backdrop = Brush.horizontalGradient(listOf(Color.Transparent, scrim, scrim))
    // The caller's modifier comes first, so the caller can position the panel while its size is
    // set here.
    Box(
        modifier
            .fillMaxHeight()
            .then(if (wide) Modifier.width(460.dp) else Modifier.fillMaxWidth())
            .background(backdrop),
        contentAlignment = Alignment.TopStart,
    ) {
        // Wider start inset on wide screens; the list stays within the safe drawing area.
        LazyColumn(
            Modifier.windowInsetsPadding(WindowInsets.safeDrawing),
            contentPadding = PaddingValues(start = if (wide) 64.dp else 24.dp, top = 28.dp, end = 28.dp, bottom = 28.dp),
        ) {
            item {
                Text(stringResource(R.string.guide_title), color = Color.White, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(14.dp))
                // The empty message lives in the header item, so the title still shows when there
                // are no programmes.
                if (items.isEmpty()) Text(stringResource(R.string.guide_empty), color = playerMuted)
            }
            // Keys join index and start time so two programmes that share a start still get
            // distinct keys, which LazyColumn requires. The isNow test below treats start as
            // inclusive and stop as exclusive, and it uses the live nowMs, so the highlight can move
            // between the coarse 5-minute list rebuilds.
            itemsIndexed(
                items,
                key = { i, p -> "$i:${p.start}" },
                contentType = { _, _ -> null },
            ) { i, p ->
                // Only the first row takes the initial focus.
                GuideRow(p, isNow = p.start <= nowMs && nowMs < p.stop, focus = if (i == 0) focus else null)
            }
        }
    }
}

@Composable
internal fun GuideRow(programme: Programme, isNow: Boolean, focus: FocusRequester?) {
    // Focusable row with a no-op click; the focused row scales up slightly (1.02).
    Pressable(
        onClick = {},
        Modifier.fillMaxWidth(),
        focus,
        focusScale = 1.02f,
    ) { focused ->
        Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.Top) {
            // Brand-yellow accent bar on the focused *or* currently-airing row.
            Box(
                Modifier
                    .padding(top = 2.dp)
                    .width(3.dp)
                    .height(if (isNow) 44.dp else 22.dp)
                    .background(if (focused || isNow) yellow else Color.Transparent, RoundedCornerShape(50)),
            )
            Spacer(Modifier.width(12.dp))
            // Start time, shown on every row; yellow for the programme on now.
            Text(
                clock(programme.start),
                color = if (isNow) yellow else playerMuted,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Black,
                modifier = Modifier.width(64.dp),
            )
            // Weight takes whatever width is left after the 3 dp bar, 12 dp gap and 64 dp time. A
            // long title then ellipsizes instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(
                    programme.title,
                    color = Color.White,
                    fontWeight = if (isNow || focused) FontWeight.Black else FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only the airing row shows a description, and only when it has visible text, so
                // the other rows stay compact.
                if (isNow && programme.desc.isNotBlank()) {
                    Text(
                        programme.desc,
                        color = playerMuted,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
    }
}
