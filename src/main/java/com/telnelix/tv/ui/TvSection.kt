/*
 * Builds the channel screen from a TvUiState: a row of category chips above either a shelf-based
 * spotlight or a flat adaptive grid. The state's search, category and load flags decide which of
 * these appears, and which loading, failure or empty message replaces them. Category counts are
 * worked out from the loaded channels and feed both the chip row and the spotlight's shelves. A
 * saveable flag switches "All" from the spotlight to the grid; a spotlight "all" shelf sets it,
 * while chip selection and Back clear it. On TV, effects move focus to the first chip, and the
 * grid scrolls to the state's focused channel.
 */
package com.telnelix.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.ChannelRequest

/**
 * Spotlight card widths: TV uses one width everywhere, while on phones "All" cards are wider than
 * the cards in a single category's shelves.
 */
private val TV_CARD = 152.dp
private val PHONE_CARD = 132.dp
private val PHONE_GRID_CARD = 108.dp
/**
 * Width-to-height ratio passed to every spotlight card.
 */
private const val CARD_RATIO = 16f / 10f
internal const val PANEL_LOGO_SCALE = 0.80f

/**
 * Channel area: the category strip on top, below it either the spotlight
 * or the channel grid, with messages for loading, errors and empty views.
 */
@Composable
fun TvSection(
    state: TvUiState,
    gridState: LazyGridState,
    isTv: Boolean,
    compact: Boolean,
    bottomPadding: Dp,
    onCategory: (String) -> Unit,
    onAdult: () -> Unit,
    onPlay: (Channel) -> Unit,
    onFavorite: (Channel) -> Unit,
    onRetry: () -> Unit,
    onAsk: (String, String?) -> Unit,
    onAddToGrid: (ChannelRequest) -> Unit,
) {
    // Passed to the "All" chip so the focus effects below can target the start of the chip row.
    val firstChip = remember { FocusRequester() }
    // "All" as a grid instead of the spotlight; Back returns to the spotlight.
    val gridAll = rememberSaveable { mutableStateOf(false) }
    // The state object is kept as gridAll because AdultFilterItem receives it directly, while this
    // delegate serves local reads and writes.
    var isGridAll by gridAll
    // BackHandler is enabled only while the grid view is on, so Back in any other view goes to
    // outer handlers.
    BackHandler(isGridAll) { isGridAll = false }
    // Every category change leaves the grid view of "All".
    val onCategoryChip: (String) -> Unit = { cat -> isGridAll = false; onCategory(cat) }
    val visible = state.visible
    // Spotlight only without a search, outside adult and the grid view, with
    // visible channels; for "All" only after a successful load.
    val showSpotlight = state.searchResults == null && state.category != "adult" &&
        !isGridAll && visible.isNotEmpty() &&
        (state.category != "all" || (!state.isLoading && !state.hasFailed))
    val favoriteSet = state.favoriteSet
    // Categories with a label, by channel count, descending.
    val categories = remember(state.channels) {
        // Example: channels tagged [news, sport] and [news] give news=2 and sport=1, sorted as
        // news then sport; keys without a label are dropped, and the list is recomputed only when
        // state.channels changes.
        state.channels.flatMap { it.categories }.groupingBy { it }.eachCount().toList()
            .filter { categoryLabel(it.first) != null }
            .sortedByDescending { it.second }
    }

    // Runs each time the loading flag flips. Once loading ends on TV, focus goes to the first chip
    // unless a channel focus is pending or the spotlight is shown. runCatching absorbs the
    // exception requestFocus throws when the requester is not attached yet.
    LaunchedEffect(state.isLoading) {
        if (isTv && !state.isLoading && state.focusChannelId == null && !showSpotlight) {
            runCatching { firstChip.requestFocus() }
        }
    }

    // On switching to the grid view, focus goes to the first chip.
    LaunchedEffect(isGridAll) {
        if (isTv && isGridAll) runCatching { firstChip.requestFocus() }
    }

    // Scroll to the focused channel in the grid.
    LaunchedEffect(state.focusChannelId) {
        // A null or unknown focus id gives -1, so nothing scrolls.
        val idx = visible.indexOfFirst { it.id == state.focusChannelId }
        if (idx >= 0) gridState.scrollToItem(idx)
    }

    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // Each chip helper returns a content lambda, which is invoked here with the
            // LazyItemScope receiver.
            item { AllChip(state, firstChip, onCategoryChip)(this) }
            item { FavoritesFilterItem(state, onCategoryChip)(this) }
            // Keyed by category so each chip keeps its item state when the counts reorder the
            // list.
            items(categories.size, key = { categories[it].first }) { index ->
                TvTabsItemContent(categories, state, onCategoryChip)(this, index)
            }
            // The adult chip appears only in the compact layout, and it gets the raw grid-view
            // state object.
            if (compact) item(key = "adult") { AdultFilterItem(state, gridAll, onAdult)(this) }
        }

        // showSpotlight gates the whole lower area; the count line, messages and grid below appear
        // only when it is false.
        if (showSpotlight) {
            // In the spotlight, "All" opens the grid view; other shelves switch the category.
            ChannelSpotlight(state, visible, categories, isTv, bottomPadding, onPlay, onFavorite) { category ->
                if (category == "all") isGridAll = true else onCategoryChip(category)
            }
        } else {
            // special marks favorites and adult, which skip the loading message, the failure
            // message and the request panel.
            val special = state.category == "fav" || state.category == "adult"
            // "worldwide" prefix on search results, except in favorites.
            val countText = listOfNotNull(
                if (state.searchResults != null && state.category != "fav") stringResource(R.string.worldwide) else null,
                pluralStringResource(R.plurals.channel_count, visible.size, visible.size),
            ).joinToString(" · ")
            // Example: a search with 3 matches outside favorites shows the worldwide label and the
            // 3-channel plural joined by " · ", while a plain category shows only the count.
            Text(countText, color = muted, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 2.dp, top = 6.dp, bottom = 2.dp))

            // Request panel only for a search outside favorites and adult.
            val showRequests = state.searchResults != null && !special
            // Wrapped as a composable lambda so the same panel can sit under the empty message or
            // serve as a full-width grid item.
            val requestPanel = @Composable { RequestPanelContent(state, visible, onAsk, onAddToGrid)() }

            when {
                // Branch order matters: loading shows only without a search, failure comes next,
                // then the favorites and adult empty texts, and the generic empty text last.
                state.isLoading && state.searchResults == null && !special ->
                    Message(stringResource(R.string.loading), true, null, null)
                state.hasFailed && !special ->
                    Message(stringResource(R.string.load_failed), false, stringResource(R.string.retry), onRetry)
                visible.isEmpty() && state.category == "fav" ->
                    Message(stringResource(R.string.favorites_empty_tv), false, null, null)
                visible.isEmpty() && state.category == "adult" ->
                    Message(stringResource(R.string.adult_empty), false, null, null)
                // Search with no match: the request panel under the message.
                visible.isEmpty() && showRequests -> Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = bottomPadding),
                ) {
                    Message(stringResource(R.string.none), false, null, null)
                    requestPanel()
                }
                visible.isEmpty() ->
                    Message(stringResource(R.string.none), false, null, null)
                else -> {
                    // Adaptive columns fit as many cells of at least this width as the screen
                    // allows; TV uses larger cells and wider gaps.
                    val cell = if (isTv) 168.dp else 104.dp
                    val hSpace = if (isTv) 28.dp else 18.dp
                    val vSpace = if (isTv) 18.dp else 12.dp
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(cell),
                        state = gridState,
                        contentPadding = PaddingValues(start = 6.dp, end = 6.dp, top = 14.dp, bottom = bottomPadding),
                        verticalArrangement = Arrangement.spacedBy(vSpace),
                        horizontalArrangement = Arrangement.spacedBy(hSpace),
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // Keyed by channel id, while the focus effect scrolls by position in the
                        // same visible list.
                        items(visible.size, key = { visible[it].id }) { index ->
                            TvGridItemContent(visible, state, isTv, favoriteSet, onPlay, onFavorite)(this, index)
                        }

                        if (showRequests) {
                            // maxLineSpan makes the panel take a full row after the last channel.
                            item(key = "requests", span = { GridItemSpan(maxLineSpan) }) {
                                requestPanel()
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps the state to shelves for SpotlightPage. The header renders the focused channel through
 * SpotlightItem, and each shelf card renders through SpotlightCard with its picture from
 * SpotlightPicture.
 */
@Composable
private fun ChannelSpotlight(
    state: TvUiState,
    channels: List<Channel>,
    categories: List<Pair<String, Int>>,
    isTv: Boolean,
    bottomPadding: Dp,
    onPlay: (Channel) -> Unit,
    onFavorite: (Channel) -> Unit,
    onCategory: (String) -> Unit,
) {
    val favoriteSet = state.favoriteSet
    val favoritesLabel = stringResource(R.string.favorites)
    val allLabel = stringResource(R.string.spotlight_all_channels)
    // The !! relies on categories holding only keys that have a label, as filtered in TvSection;
    // labels keep the same index order as categories.
    val labels = categories.map { (key, _) -> stringResource(categoryLabel(key)!!) }
    // Example: on a phone, the "all" category gives 132 dp cards and any other category gives 108
    // dp; TV always gives 152 dp.
    val cardWidth = when {
        isTv -> TV_CARD
        state.category == "all" -> PHONE_CARD
        else -> PHONE_GRID_CARD
    }
    // The title falls back to the raw category key when that key has no label.
    val title = when (state.category) {
        "fav" -> favoritesLabel
        else -> categoryLabel(state.category)?.let { stringResource(it) } ?: state.category
    }
    // Shelves for the current single category, used whenever the category is not "all".
    val categoryShelves = gridShelves(state.category, title, channels, cardWidth, isTv)
    // "All": favorites (if any), all channels, then one shelf per category.
    val allShelves = remember(state.channels, state.favoriteIds, state.known, categories, labels) {
        // Favorites resolve first from the loaded channels and then from state.known. Ids found in
        // neither are dropped, and the favorites shelf is skipped when none resolve.
        val byId = state.channels.associateBy { it.id }
        val favChannels = state.favoriteIds.mapNotNull { byId[it] ?: state.known[it] }
        buildList {
            if (favChannels.isNotEmpty()) add(Shelf("fav", favoritesLabel, favChannels) { onCategory("fav") })
            add(Shelf("all", allLabel, state.channels) { onCategory("all") })
            // Example: categories news=2 and sport=1 yield the shelves fav (if any), all, news and
            // sport, in that order, each filtering the full channel list.
            categories.forEachIndexed { index, (key, _) ->
                val inCat = state.channels.filter { key in it.categories }
                add(Shelf(key, labels[index], inCat) { onCategory(key) })
            }
        }
    }
    val watchLabel = stringResource(R.string.spotlight_watch)
    // The shelf list follows the category: the prebuilt multi-shelf list for "all", the
    // single-category shelves otherwise.
    SpotlightPage(
        shelves = if (state.category == "all") allShelves else categoryShelves,
        isTv = isTv,
        keyOf = { it.id },
        focusId = state.focusChannelId,
        bottomPadding = bottomPadding,
        header = { channel, focus ->
            SpotlightItem(
                watchLabel,
                favoriteSet,
                onPlay,
                onFavorite,
                isTv,
                state,
            )(channel, focus)
        },
    ) { channel, focus, onFocused ->
        SpotlightCard(
            title = channel.name,
            width = cardWidth,
            ratio = CARD_RATIO,
            isFavorite = channel.id in favoriteSet,
            focus = focus,
            onFocused = onFocused,
            onPlay = { onPlay(channel) },
            onFavorite = { onFavorite(channel) },
            // Without a D-pad the tile itself is the target.
            clickable = !isTv,
        ) { SpotlightPicture(channel, state)(it) }
    }
}
