/*
 * Builds a TV movie browsing screen: a vertical list with a billboard first and shelf rows below,
 * drawn over artwork of the title that currently holds focus. MoviesBackdropFrame keeps the
 * focused title and hands a setter to its content through LocalTitleFocus. After a short wait it
 * passes that title on to MovieBackdrop, which crossfades layered artwork under darkening
 * gradients. MovieBrowse opens the list at the row holding a given title and scrolls focused items
 * to a fixed gap from the top, or to the billboard buttons while those hold focus.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package com.telnelix.tv.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.telnelix.tv.data.Channel
import com.telnelix.tv.domain.MovieRowView

import kotlinx.coroutines.delay

/**
 * ART_SHARE is the width fraction taken by the sharper artwork, and ART_FADE is the gradient stop
 * where its mask becomes fully opaque.
 */
private const val ART_SHARE = 0.62f
private const val ART_FADE = 0.45f
private const val AMBIENT_ALPHA = 0.6f

/**
 * The delay before the backdrop follows a focus change, and the length of the crossfade that
 * follows.
 */
private const val BACKDROP_DELAY_MS = 280L
private const val BACKDROP_FADE_MS = 450

private const val BACKDROP_ALPHA = 0.95f

private val ROW_TOP_GAP = 52.dp

/**
 * The default is a no-op, so cards composed outside MoviesBackdropFrame can report focus without
 * any effect.
 */
val LocalTitleFocus: ProvidableCompositionLocal<(Channel) -> Unit> = staticCompositionLocalOf { {} }

@Composable
fun MovieBackdrop(channel: Channel?) {
    val base = screen
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(base)
    ) {
        // Keyed on the logo URL, so a null channel fades to nothing and two channels with the same
        // URL do not restart the fade.
        Crossfade(
            targetState = channel?.let(::logoUrl),
            animationSpec = tween(BACKDROP_FADE_MS),
            label = "backdrop",
        ) { url ->
            if (url != null) BackdropPicture(url)
        }
        // Darkens the left 55% of the screen, from 0.8 alpha at the edge to fully transparent.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        0f to base.copy(alpha = 0.8f),
                        0.55f to Color.Transparent,
                    )
                )
        )
        // Runs from 0.15 alpha at 30% of the height to 0.92 at the bottom, so the lower rows sit
        // on a nearly solid base.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0.3f to base.copy(alpha = 0.15f),
                        1f to base.copy(alpha = 0.92f),
                    )
                )
        )
    }
}

@Composable
fun MoviesBackdropFrame(
    channel: Channel?,
    showBackdrop: Boolean,
    content: @Composable (Channel?) -> Unit,
) {
    // focused changes at once through LocalTitleFocus, while backdrop only follows it after the
    // effect below.
    var focused by remember { mutableStateOf<Channel?>(null) }
    var backdrop by remember { mutableStateOf<Channel?>(null) }
    // Only wait before switching once a backdrop is already showing, so the first one appears at once.
    LaunchedEffect(focused) {
        // Each change of focused restarts the effect and cancels a pending delay, so moving across
        // five cards less than 280 ms apart switches the backdrop only to the last of them.
        if (backdrop != null) delay(BACKDROP_DELAY_MS)
        backdrop = focused
    }
    Box(modifier = Modifier.fillMaxSize()) {
        if (showBackdrop) {
            // Until a title has been focused, backdrop is null and the channel parameter is shown
            // instead.
            MovieBackdrop(backdrop ?: channel)
        }
        CompositionLocalProvider(LocalTitleFocus provides { title -> focused = title }) {
            // Content gets the focused title right away, not the delayed backdrop.
            content(focused)
        }
    }
}

@Composable
private fun BackdropPicture(url: String) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Full-screen bottom layer drawn at AMBIENT_ALPHA.
        BlurredPicture(url, Modifier.fillMaxSize(), AMBIENT_ALPHA, 4)
        // The sharper artwork covers the right part and fades out towards its left edge.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .fillMaxWidth(ART_SHARE)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    drawContent()
                    // With DstIn the content keeps the gradient's alpha, so it is invisible at the
                    // box's left edge and fully opaque from 45% of its width onwards.
                    drawRect(
                        brush = Brush.horizontalGradient(
                            0f to Color.Transparent,
                            ART_FADE to Color.Black,
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                }
        ) {
            BlurredPicture(url, Modifier.fillMaxSize(), BACKDROP_ALPHA, 1)
        }
    }
}

@Composable
fun MovieBrowse(
    heroes: List<Channel>,
    heroIntervalSeconds: Int,
    rows: List<MovieRowView>,
    focusTitleId: String?,
    cardWidth: Dp,
    side: Dp,
    playFocus: FocusRequester,
    genreLabel: (String) -> String,
    rowLabel: @Composable (MovieRowView) -> String,
    actions: BrowseActions,
    topBar: @Composable () -> Unit,
) {
    // This is -1 when no row contains the title, including when focusTitleId is null.
    val focusRow = remember(rows, focusTitleId) {
        rows.indexOfFirst { row -> row.titles.any { it.id == focusTitleId } }
    }
    // Item 0 is the billboard, so rows start at index 1.
    val listState = rememberLazyListState(if (focusRow >= 0) focusRow + 1 else 0)
    // The billboard is the screen height less BILLBOARD_ROW_RISE. Half of that is added as bottom
    // padding so the last rows can still scroll up to the gap.
    val heroHeight = LocalConfiguration.current.screenHeightDp.dp - BILLBOARD_ROW_RISE
    val focus = remember { BillboardFocus() }
    val isHeaderShown by remember {
        // derivedStateOf makes readers recompose only when this flag flips, not on every scroll
        // offset change.
        derivedStateOf { listState.firstVisibleItemIndex == 0 }
    }
    CompositionLocalProvider(LocalBringIntoViewSpec provides billboardSpec(ROW_TOP_GAP, focus)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = heroHeight / 2),
        ) {
            item(key = "billboard") {
                MovieBillboard(
                    heroes,
                    heroIntervalSeconds,
                    true,
                    side,
                    genreLabel,
                    playFocus,
                    actions.onPlay,
                    actions.onDetails,
                    Modifier.height(heroHeight),
                    focus,
                    isHeaderShown,
                    topBar,
                )
            }
            items(rows, key = { it.id }) { row ->
                ShelfRow(
                    rowLabel(row),
                    row.titles,
                    cardWidth,
                    true,
                    focusTitleId,
                    row.isGenre && row.genre != null || row.titles.size > ROW_LIMIT,
                    { actions.onMore(row) },
                    { title -> actions.onPlayInRow(title, row.titles) },
                    actions.onLongPress(row),
                    true,
                    side,
                )
            }
        }
    }
}

@Composable
private fun billboardSpec(topGap: Dp, focus: BillboardFocus): BringIntoViewSpec {
    // Recomputed on each composition; the remember key makes a density change build a new spec.
    val topGapPx = with(LocalDensity.current) { topGap.toPx() }
    return remember(topGapPx, focus) {
        object : BringIntoViewSpec {
            // While the billboard buttons hold focus, scroll to their top instead of the row gap.
            override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
                offset - if (focus.isOnButtons) focus.buttonsTop else topGapPx
        }
    }
}

@Composable
fun pinToStart(topGap: Dp): BringIntoViewSpec {
    val topGapPx = with(LocalDensity.current) { topGap.toPx() }
    return remember(topGapPx) {
        object : BringIntoViewSpec {
            override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
                offset - topGapPx
        }
    }
}
