/*
 * Draws the controls that sit over live video: an info bar with the channel's name and details,
 * the picture and server line, now/next and a wrapping row of square action buttons, plus a side
 * panel for picking the stream server. InfoBar and Buttons only read the Channel, PictureState and
 * guide they receive, and hand every press to the PlayerActions callbacks, so the caller owns all
 * state. LiveState feeds both the server line in PictureLine and ServerPanel, where its server
 * field is a position in the servers list. A screen width of 600dp or more switches both the bar
 * and the panel to their wide layouts.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.safeDrawing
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telnelix.tv.R
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.Programme
import com.telnelix.tv.domain.Probe
import com.telnelix.tv.domain.TourTarget
import com.telnelix.tv.domain.qualityLabel
import com.telnelix.tv.playback.LiveState
import com.telnelix.tv.playback.ServerView
import androidx.compose.ui.res.stringResource

/** Muted supporting text on video. */
val PlayerMuted = Color.White.copy(alpha = 0.70f)
/**
 * A 90% black used as the dark end of the gradients behind the bar and the panel, so white text
 * stays readable over bright video.
 */
val Scrim = Color.Black.copy(alpha = 0.90f)
/**
 * Without a distinct getter name, playerMuted and PlayerMuted would both compile to getPlayerMuted
 * (and scrim and Scrim to getScrim) and clash on the JVM; the JvmName keeps the lowercase aliases
 * legal.
 */
@get:JvmName("playerMutedColor")
val playerMuted = PlayerMuted
@get:JvmName("scrimColor")
val scrim = Scrim
val playerDivider = Color.White.copy(alpha = 0.12f)

/**
 * Lays out the channel details in a weighted column and decides where the buttons go: beside the
 * details on wide screens, on a centred line below on narrow ones, and nowhere while the zap hint
 * is shown.
 */
@Composable
internal fun InfoBar(
    channel: Channel,
    showZapHint: Boolean,
    isFavorite: Boolean,
    picture: PictureState,
    actions: PlayerActions,
    guide: List<Programme>,
    now: Long,
) {
    // Only the first category is shown; with no categories, or if categoryLabel gives no resource,
    // the value is null and listOfNotNull drops it below.
    val categoryLabel = channel.categories.firstOrNull()
        ?.let { categoryLabel(it) }
        ?.let { stringResource(it) }
    // For example, a 960dp-wide TV gets the wide layout with 32dp side padding, and a 411dp phone
    // gets the narrow one with 16dp.
    val wide = LocalConfiguration.current.screenWidthDp >= 600
    val hPad = if (wide) 32.dp else 16.dp
    // The inset padding comes before the fixed padding, so hPad and the 28dp top are added on top
    // of the safe-drawing area, while the gradient still reaches the screen edges.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Scrim)))
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(start = hPad, top = 28.dp, end = hPad, bottom = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the details take whatever width the wide-screen Buttons leave, so
            // long names ellipsize instead of pushing the buttons off screen.
            Column(modifier = Modifier.weight(1f)) {
                Column(modifier = Modifier.tourTarget(TourTarget.TV_INFO)) {
                    Text(
                        text = if (isFavorite) "${channel.name}  ★" else channel.name,
                        color = Color.White,
                        fontWeight = FontWeight.Black,
                        style = if (wide) MaterialTheme.typography.titleLarge
                        else MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Country and category are joined with a middle dot; when both are null the
                    // text is empty but the line is still laid out.
                    Text(
                        text = listOfNotNull(channel.country, categoryLabel)
                            .joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = PlayerMuted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    PictureLine(live = picture.live)
                }
                Box(modifier = Modifier.tourTarget(TourTarget.TV_NOW)) {
                    NowNext(guide, now)
                }

                // The hint and the buttons are never shown together, since both button blocks
                // below also require showZapHint to be false.
                if (showZapHint) {
                    Text(
                        text = stringResource(R.string.zap_hint),
                        modifier = Modifier.tourTarget(TourTarget.TV_KEYS),
                        style = MaterialTheme.typography.labelSmall,
                        color = PlayerMuted,
                    )
                }
            }

            // Wide screens: buttons beside the channel info.
            if (!showZapHint && wide) {
                // Adult channels get no favourite button, and the guide button appears only when
                // there are programmes to show.
                Buttons(isFavorite, !channel.adult, guide.isNotEmpty(), picture, actions)
            }
        }

        // Narrow screens: buttons on their own centred line below.
        if (!showZapHint && !wide) {
            Spacer(Modifier.height(6.dp))
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Buttons(isFavorite, !channel.adult, guide.isNotEmpty(), picture, actions)
            }
        }
    }
}

/** Resolution badge and current server line. */
@Composable
private fun PictureLine(live: LiveState) {
    // When qualityLabel has no label for this height, the badge and its spacer are left out.
    val quality = qualityLabel(live.videoHeight)
    // getOrNull turns a server position outside the list (for example while the list is still
    // empty) into null, which hides the server text rather than throwing.
    val server = live.servers.getOrNull(live.server)
    Row(
        modifier = Modifier.padding(top = 3.dp, bottom = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (quality != null) {
            // Heights of 700 or more are drawn in yellow: a 720 stream gets a gold badge, a 576
            // stream a white one.
            val hdGold = live.videoHeight >= 700
            Text(
                text = quality,
                color = if (hdGold) yellow else Color.White,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.width(10.dp))
        }
        if (server != null) {
            val mode = if (live.isAuto) R.string.auto_short else R.string.manual_short
            if (server.logo != null) {
                SourceMark(server.logo, 18.dp)
                Spacer(Modifier.width(6.dp))
            }
            // The position is shown one-based: server.index 1 of three servers passes 2 and 3 to
            // the format, then the label, followed by the auto or manual short word.
            Text(
                text = stringResource(
                    R.string.server_short,
                    server.index + 1,
                    live.servers.size,
                    server.label,
                ) + " · " + stringResource(mode),
                style = MaterialTheme.typography.labelMedium,
                color = PlayerMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Buttons appear in a fixed order; favourite, guide and servers are the only optional ones, so the
 * row's length changes with the channel and the stream.
 */
@Composable
private fun Buttons(
    isFavorite: Boolean,
    canFavorite: Boolean,
    hasGuide: Boolean,
    picture: PictureState,
    actions: PlayerActions,
) {
    // Square buttons that wrap onto further lines when the bar is narrow.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(BUTTON_GAP, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(BUTTON_GAP),
    ) {
        // Zapping passes a step of -1 or 1 to onZap, which chooses the neighbouring channel.
        BarButton(
            target = TourTarget.TV_PREV,
            label = stringResource(R.string.prev_channel),
            active = false,
            onClick = { actions.onZap(-1) },
        ) { PreviousGlyph() }
        BarButton(
            target = TourTarget.TV_NEXT,
            label = stringResource(R.string.next_channel),
            active = false,
            onClick = { actions.onZap(1) },
        ) { NextGlyph() }
        if (canFavorite) {
            BarButton(
                target = TourTarget.TV_FAVORITE,
                label = stringResource(
                    if (isFavorite) R.string.remove_favorite else R.string.add_favorite,
                ),
                active = isFavorite,
                onClick = actions.onToggleFavorite,
            ) { Glyph(if (isFavorite) "★" else "☆", isFavorite) }
        }
        BarButton(
            target = null,
            label = stringResource(R.string.magic_open),
            active = false,
            onClick = actions.onOpenSearch,
        ) { SearchGlyph() }
        if (hasGuide) {
            BarButton(
                target = TourTarget.TV_GUIDE,
                label = stringResource(R.string.guide_title),
                active = false,
                onClick = actions.onOpenGuide,
            ) { MenuGlyph() }
        }
        // Picture modes show their current state in yellow.
        BarButton(
            target = TourTarget.TV_FILL,
            label = stringResource(
                if (picture.isFill) R.string.fit_screen else R.string.fill_screen,
            ),
            active = picture.isFill,
            onClick = actions.onToggleFill,
        ) { FullscreenGlyph(picture.isFill, if (picture.isFill) yellow else Color.White) }
        BarButton(
            target = TourTarget.TV_HD,
            label = stringResource(if (picture.isHd) R.string.hd_on else R.string.hd_off),
            active = picture.isHd,
            onClick = actions.onToggleHd,
        ) { Glyph("HD", picture.isHd) }
        BarButton(
            target = null,
            label = stringResource(R.string.tvs_settings),
            active = false,
            onClick = actions.onOpenSettings,
        ) { SettingsIcon() }
        // With one server or none there is nothing to switch to, so the servers button shows only
        // from two servers up.
        if (picture.live.servers.size > 1) {
            BarButton(
                target = TourTarget.TV_SERVERS,
                label = stringResource(R.string.servers),
                active = false,
                onClick = actions.onOpenServers,
            ) { Glyph("⇅") }
        }
        BarButton(
            target = TourTarget.TV_HELP,
            label = stringResource(R.string.tour_help),
            active = false,
            onClick = actions.onOpenHelp,
        ) { Glyph("?") }
        BarButton(
            target = TourTarget.TV_BACK,
            label = stringResource(R.string.back),
            active = false,
            onClick = actions.onBack,
        ) { Glyph("✕") }
    }
}

/**
 * BUTTON_SIZE is also the underline width used for the active marker, so the marker spans the
 * whole button.
 */
private val BUTTON_SIZE = 40.dp
private val BUTTON_GAP = 4.dp
internal val GLYPH_ICON_SIZE = 20.dp
/**
 * PANEL_WIDTH fixes the server panel's width on wide screens, and PANEL_START is its list's start
 * padding there.
 */
val PANEL_WIDTH = 340.dp
val PANEL_START = 48.dp

/** Text glyph icon on video: white, yellow when on. */
@Composable
internal fun Glyph(text: String, on: Boolean = false) {
    // Glyphs are plain text, so their size comes from titleMedium, not from a fixed icon size.
    Text(text, color = if (on) yellow else Color.White, style = MaterialTheme.typography.titleMedium)
}

/**
 * Wraps a glyph in a fixed-size Pressable with a yellow underline while active; the label goes
 * into semantics because the glyph itself is only a symbol or a drawing.
 */
@Composable
private fun BarButton(
    target: TourTarget?,
    label: String,
    active: Boolean,
    onClick: () -> Unit,
    glyph: @Composable () -> Unit,
) {
    // A null target simply skips tour marking, as used by the search and settings buttons;
    // focusProperties sets canFocus to false on the modifier passed to Pressable.
    val mod = Modifier
        .size(BUTTON_SIZE)
        .let { if (target != null) it.tourTarget(target) else it }
        .focusProperties { canFocus = false }
        .semantics { contentDescription = label }
    Pressable(
        onClick = onClick,
        modifier = mod,
    ) {
        // The underline is drawn in transparent when inactive, so toggling active changes only the
        // colour, never the layout.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.underline(
                if (active) yellow else Color.Transparent,
                2.dp,
                BUTTON_SIZE,
            ),
        ) { glyph() }
    }
}

/** Fullscreen icon of four corner brackets. With [expand] the bracket
 *  corners sit inside the square, otherwise on its corners. */
@Composable
private fun FullscreenGlyph(expand: Boolean, color: Color) {
    // Each bracket is an L of two round-capped lines from a tip point; hx and hy are the signs
    // that point from a square corner into the square.
    Canvas(modifier = Modifier.size(16.dp)) {
        val w = size.minDimension
        // With a 40px canvas, arm is 14.4px and stroke 4.8px.
        val arm = w * 0.36f
        val stroke = w * 0.12f
        fun bracket(cx: Float, cy: Float, hx: Float, hy: Float) {
            // Not expanded, the tip sits on the corner and the arms run along the edges inward;
            // expanded, the tip moves arm along the diagonal, e.g. top-left to (14.4, 14.4), and
            // the arms run back out to (0, 14.4) and (14.4, 0).
            val tip = if (expand) Offset(cx + hx * arm, cy + hy * arm) else Offset(cx, cy)
            val a = if (expand) Offset(cx, tip.y) else Offset(cx + hx * arm, cy)
            val b = if (expand) Offset(tip.x, cy) else Offset(cx, cy + hy * arm)
            drawLine(color, tip, a, stroke, cap = StrokeCap.Round)
            drawLine(color, tip, b, stroke, cap = StrokeCap.Round)
        }
        // The four calls cover the top-left, top-right, bottom-left and bottom-right corners, each
        // with signs facing the centre.
        bracket(0f, 0f, 1f, 1f)
        bracket(w, 0f, -1f, 1f)
        bracket(0f, w, 1f, -1f)
        bracket(w, w, -1f, -1f)
    }
}

// ── Servers panel ───────────────────────────────────────────────

@Composable
fun ServerPanel(
    live: LiveState,
    onAuto: (Boolean) -> Unit,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val wide = LocalConfiguration.current.screenWidthDp >= 600
    // remember keeps the same requester across recompositions; it is attached to AutoRow, so focus
    // starts on the auto toggle.
    val autoFocus = remember { FocusRequester() }
    // Pull D-pad focus into the panel; a failed request is ignored.
    LaunchedEffect(Unit) { runCatching { autoFocus.requestFocus() } }
    // The gradient fades in over the first third of the panel, then stays solid scrim; wide
    // screens get a 340dp column, narrow ones the full width.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .then(if (wide) Modifier.width(PANEL_WIDTH) else Modifier.fillMaxWidth())
            .background(Brush.horizontalGradient(listOf(Color.Transparent, Scrim, Scrim))),
        contentAlignment = Alignment.TopStart,
    ) {
        LazyColumn(
            modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing),
            contentPadding = PaddingValues(
                start = if (wide) PANEL_START else 20.dp,
                end = 24.dp,
                top = 20.dp,
                bottom = 20.dp,
            ),
        ) {
            // The title and the auto toggle share one lazy item, so they scroll together ahead of
            // the server rows.
            item {
                Row(
                    modifier = Modifier.padding(bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.servers),
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                AutoRow(live.isAuto, autoFocus, onAuto)
            }
            // server.index values must be unique within the list, since LazyColumn rejects
            // duplicate keys; onPick and the current check both use the list position i, not
            // server.index.
            itemsIndexed(live.servers, key = { _, server -> server.index }) { i, server ->
                ServerRow(server, i == live.server) { onPick(i) }
            }
        }
    }
}

/** Active-policy row with a tiny toggle; tapping toggles (no dialog). */
@Composable
private fun AutoRow(
    on: Boolean,
    focusRequester: FocusRequester,
    onToggle: (Boolean) -> Unit,
) {
    // The row passes the negated state to onToggle and does not change anything itself; the switch
    // only flips once the caller's new LiveState arrives.
    Pressable(
        onClick = { onToggle(!on) },
        modifier = Modifier.fillMaxWidth(),
        requester = focusRequester,
        focusScale = 1.02f,
    ) { focused ->
        Row(
            modifier = Modifier.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // The short underline turns yellow only while this row holds focus.
                Text(
                    text = stringResource(R.string.server_auto),
                    modifier = Modifier
                        .underline(if (focused) yellow else Color.Transparent, width = 28.dp)
                        .padding(bottom = 4.dp),
                    color = Color.White,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = stringResource(if (on) R.string.server_auto_on else R.string.server_auto_off),
                    color = PlayerMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Switchlet(on)
        }
    }
}

/**
 * Draws a pill-shaped switch: filled yellow with a dark knob on the right when on, an outlined
 * pill with a pale knob on the left when off.
 */
@Composable
fun Switchlet(on: Boolean) {
    Canvas(modifier = Modifier.size(40.dp, 22.dp)) {
        // r is half the 22dp height, so the corner radius makes the ends fully round and the knob
        // centre sits one radius in from either end.
        val r = size.height / 2f
        if (on) {
            drawRoundRect(yellow, cornerRadius = CornerRadius(r, r))
            // Placing the centre at width minus r puts the knob at the right end; the off knob at
            // (r, r) sits at the left end.
            drawCircle(inkBlack, radius = r * 0.62f, center = Offset(size.width - r, r))
        } else {
            drawRoundRect(
                color = Color.White.copy(alpha = 0.55f),
                cornerRadius = CornerRadius(r, r),
                style = Stroke(2.dp.toPx()),
            )
            drawCircle(Color.White.copy(alpha = 0.75f), radius = r * 0.55f, center = Offset(r, r))
        }
    }
}

/**
 * Logo of a source on a white rounded tile, so it stays legible on the scrim.
 */
@Composable
fun SourceMark(logo: String, size: Dp) {
    // clip runs before background, so the white tile takes the rounded shape; a size of 18dp gives
    // 3.6dp corners. The image is decorative, hence no description.
    AsyncImage(
        model = logo,
        contentDescription = null,
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size / 5))
            .background(Color.White),
        contentScale = ContentScale.Fit,
    )
}

@Composable
private fun ServerRow(
    server: ServerView,
    current: Boolean,
    onClick: () -> Unit,
) {
    // The checks run in order, so the current server always reads as current even when it has a
    // probe result; otherwise an Ok probe shows its milliseconds cut to a whole number, Failed
    // shows down, and anything else shows checking.
    val status = when {
        current -> stringResource(R.string.server_now)
        server.health.probe is Probe.Ok ->
            stringResource(R.string.server_ms, server.health.probe.millis.toInt())
        server.health.probe == Probe.Failed -> stringResource(R.string.server_down)
        else -> stringResource(R.string.server_checking)
    }
    Pressable(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        focusScale = 1.02f,
    ) { focused ->
        Row(
            modifier = Modifier.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Active/focus marker: thin yellow bar.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(26.dp)
                    .background(
                        if (focused || current) yellow else Color.Transparent,
                        RoundedCornerShape(50),
                    ),
            )
            Spacer(Modifier.width(12.dp))
            // The number is one-based and set in a fixed 26dp width, so labels line up for one-
            // and two-digit numbers.
            Text(
                text = "${server.index + 1}",
                modifier = Modifier.width(26.dp),
                color = if (current) yellow else PlayerMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
            )
            // Source logo before the label.
            if (server.logo != null) {
                SourceMark(server.logo, 26.dp)
                Spacer(Modifier.width(10.dp))
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = server.label,
                    color = Color.White,
                    fontWeight = if (focused || current) FontWeight.Black else FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Quality is optional and dropped when null, leaving the status alone.
                Text(
                    text = listOfNotNull(status, server.quality).joinToString(" · "),
                    color = when {
                        // Yellow marks the current server, white a server with a successful probe,
                        // and muted text covers failed or unchecked ones.
                        current -> yellow
                        server.health.probe is Probe.Ok -> Color.White
                        else -> PlayerMuted
                    },
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
