/*
 * Lays out a browse page: a detail panel for one item above a vertical list of horizontal shelves
 * of cards. SpotlightPage keeps the focused item in a state that it passes down to every shelf
 * row. SpotlightShelf reports the item a touch row settles on through onSlid, and SpotlightCard
 * reports focus through onFocused. On entry the page finds the shelf holding the item keyed
 * focusId and asks a shared FocusRequester, passed down with that row, to take focus. gridShelves
 * turns one flat list into screen-wide rows for the same page.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R

/**
 * The spotlight: a panel for the focused item over stacked shelves. [focusId] (a key of
 * [keyOf]) is focused first, so a channel left in the player is found again.
 */
@Composable
fun <T : Any> SpotlightPage(
    shelves: List<Shelf<T>>,
    isTv: Boolean,
    keyOf: (T) -> Any?,
    focusId: String?,
    bottomPadding: Dp,
    header: @Composable (T, Modifier) -> Unit,
    tile: @Composable (T, FocusRequester?, () -> Unit) -> Unit,
) {
    // The item the panel describes. It is null until something is reported, and it is not reset
    // when shelves change, so it can still hold an item that is no longer listed.
    val focused = remember { mutableStateOf<T?>(null) }
    // One requester for the whole page. Shelves receive it together with the target key, so the
    // tile that matches can attach it.
    val targetFocus = remember { FocusRequester() }
    // Index of the first shelf holding an item whose key equals focusId, or -1. keyOf returns
    // Any?, so a key only matches when it is a String equal to focusId.
    val targetRow = shelves.indexOfFirst { s -> s.items.any { keyOf(it) == focusId } }
    // Re-runs whenever focusId or its row changes. runCatching absorbs the IllegalStateException
    // that requestFocus throws when no composable has attached the requester yet, for instance
    // when the target row is not composed.
    LaunchedEffect(focusId, targetRow) { if (focusId != null && targetRow >= 0) runCatching { targetFocus.requestFocus() } }
    // The panel shows the focused item, else the first item of the first shelf.
    val shown = focused.value ?: shelves.firstOrNull { it.items.isNotEmpty() }?.items?.first()
    // bottomPadding is added only below the last shelf, inside the scrolling area.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = bottomPadding)) {
        // The panel is always the first item, keyed "panel". It is left out only when nothing is
        // focused and every shelf is empty.
        if (shown != null) item(key = "panel") { SpotlightPageItemPanel(header, shown)(this) }
        // Shelf ids are the item keys, so they must differ from each other and from "panel";
        // LazyColumn throws on duplicate keys.
        items(shelves.size, key = { shelves[it].id }) {
            // Passes the shared requester, targetRow and the focused state down to the row at this
            // index.
            SpotlightPageShelfItem(shelves, isTv, keyOf, focusId, targetFocus, shelves, targetRow, focused, tile)(this, it)
        }
    }
}

/** One shelf of [SpotlightPage]: its label over a row of tiles and a trailing "see more" card. */
@Composable
fun <T> SpotlightShelf(
    shelf: Shelf<T>,
    isTv: Boolean,
    keyOf: (T) -> Any?,
    targetKey: String?,
    targetFocus: FocusRequester?,
    onSlid: (T) -> Unit,
    tile: @Composable (T, FocusRequester?) -> Unit,
) {
    // One state per shelf, so each row keeps its own scroll position; the touch effect below reads
    // it too.
    val state = rememberLazyListState()
    // Touch: the item a row comes to rest on counts as focused.
    if (!isTv) LaunchedEffect(state, shelf.items) {
        // snapshotFlow emits the pair only when it changes. A fling from index 0 that stops at 3
        // emits (true,0), then (false,0), (false,1), (false,2), (false,3), and then (true,3) once
        // it rests. The effect restarts when shelf.items changes, so the collector always sees the
        // current list.
        SpotlightShelfMapFlow(SpotlightShelfFilterFlow(snapshotFlow { !state.isScrollInProgress to state.firstVisibleItemIndex }))
            .collect(SpotlightShelfSlideCollector(shelf.items, onSlid))
    }
    Column(Modifier.fillMaxWidth()) {
        // Rows from gridShelves after the first have an empty label, which still takes the Text's
        // 18dp top padding.
        Text(shelf.label, Modifier.padding(start = 2.dp, top = 18.dp), style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Black)
        // The 12dp spacing must match the gap gridShelves assumes when it counts how many cards
        // fit a row.
        LazyRow(state = state, contentPadding = PaddingValues(vertical = 12.dp, horizontal = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Tiles are keyed by position only. targetKey and targetFocus go to every tile so that
            // the one matching can take the requester.
            items(shelf.items.size) { SpotlightShelfItem(shelf.items, tile, keyOf, targetKey, targetFocus)(this, it) }
            // The see-more card exists only when the shelf has onMore, so rows built by
            // gridShelves, which pass null, end without one.
            shelf.onMore?.let { onMore -> item(key = "more") { SpotlightShelfSeeMoreItem(onMore)(this) } }
        }
    }
}

/** A card of a spotlight shelf: the picture slot and the title; focus reports [onFocused]. */
@Composable
fun SpotlightCard(
    title: String,
    width: Dp,
    ratio: Float,
    isFavorite: Boolean,
    focus: FocusRequester?,
    onFocused: () -> Unit,
    onPlay: () -> Unit,
    onFavorite: () -> Unit,
    clickable: Boolean,
    now: String? = null,
    content: @Composable (Modifier) -> Unit,
) {
    // One shape serves both the background and the border, so their corners round alike.
    val shape = RoundedCornerShape(10.dp)
    // A long press calls onFavorite. This is the only way to favourite an item when clickable is
    // false and the star is just a mark.
    Pressable(onPlay, Modifier.width(width), requester = focus, onLongClick = onFavorite, focusScale = 1.07f) { focused ->
        if (focused) LaunchedEffect(Unit, SpotlightCardFocusEffect(onFocused))
        Column {
            // The card's width is fixed, and ratio gives the picture's height: a 160dp card with
            // ratio 16/9 gets a 90dp picture. The border thickens from 1dp to 3dp and takes
            // focusInk while the card is focused.
            Box(Modifier.fillMaxWidth().aspectRatio(ratio).background(line.copy(alpha = 0.5f), shape)
                .border(if (focused) 3.dp else 1.dp, if (focused) focusInk else line, shape), contentAlignment = Alignment.Center) {
                content(Modifier.fillMaxSize())
                // Without a D-pad the star is a tap target of its own.
                if (clickable) StarButton(isFavorite, onFavorite, Modifier.align(Alignment.TopEnd))
                else if (isFavorite) Text("★", Modifier.align(Alignment.TopEnd).padding(6.dp), color = brand)
            }
            Text(title, Modifier.padding(top = 6.dp), maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall)
            // With now null the card shows the title alone.
            if (now != null) {
                Text(now, color = muted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** The spotlight's panel: artwork beside the name, tags, an optional line and the actions. */
@Composable
fun SpotlightPanel(
    name: String,
    tags: String,
    desc: String?,
    playLabel: String,
    isFavorite: Boolean,
    canFavorite: Boolean,
    onPlay: () -> Unit,
    onFavorite: () -> Unit,
    modifier: Modifier = Modifier,
    isTv: Boolean,
    artShare: Float = 1f,
    art: @Composable (Modifier) -> Unit,
) {
    Row(
        modifier.fillMaxWidth().padding(vertical = if (isTv) 16.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weights split the width left after the 20dp gap. With artShare 1 the art gets
        // 0.4/(0.4+0.6) = 40%; with 0.5 it gets 0.2/0.8 = 25%. The art's height then follows the
        // 16:10 ratio.
        art(Modifier.weight(0.4f * artShare).aspectRatio(16f / 10f))
        Column(Modifier.weight(0.6f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black, maxLines = 2,
                overflow = TextOverflow.Ellipsis)
            // Empty tags and a null or empty desc drop out, so the column shrinks instead of
            // keeping blank lines.
            if (tags.isNotEmpty()) Text(tags, color = muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            if (!desc.isNullOrEmpty()) Text(desc, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                PrimaryButton(playLabel, onPlay)
                // Without canFavorite only the play button shows. The second button's label
                // follows isFavorite, while both labels call the same onFavorite.
                if (canFavorite) SecondaryButton(
                    stringResource(if (isFavorite) R.string.spotlight_in_favorites else R.string.spotlight_add_favorite),
                    onFavorite,
                )
            }
        }
    }
}

/** The last card of a shelf: opens the whole list. */
@Composable
fun SeeMoreCard(onMore: () -> Unit) {
    // Beyond Pressable's 1.07 scale, focus shows only in the text colour.
    Pressable(onMore, focusScale = 1.07f) { focused ->
        Text(stringResource(R.string.movies_see_more), Modifier.padding(16.dp), color = if (focused) focusInk else ink,
            fontWeight = FontWeight.Bold)
    }
}

/** A chosen category as rows of cards, as many a row as fit the screen; the first row carries [title]. */
@Composable
fun <T> gridShelves(category: String, title: String, items: List<T>, cardWidth: Dp, isTv: Boolean): List<Shelf<T>> {
    // Usable width is the screen width minus a fixed horizontal margin, which is larger on TV.
    val screen = LocalConfiguration.current.screenWidthDp.dp - if (isTv) 112.dp else 36.dp
    // n cards with n-1 gaps of 12dp fit when n*card + (n-1)*12 <= width, that is when n <=
    // (width+12)/(card+12). On a 960dp TV, 848dp with 160dp cards gives 860/172 = 5 cards. The
    // result is at least 1, even when a card is wider than the screen.
    val perRow = ((screen + 12.dp) / (cardWidth + 12.dp)).toInt().coerceAtLeast(1)
    // Ids are "category-index", so they stay unique on a page only while category names differ.
    // Only row 0 carries title, no row gets a see-more card, and an empty list gives no shelves.
    return items.chunked(perRow).mapIndexed { i, row -> Shelf("$category-$i", if (i == 0) title else "", row, null) }
}
