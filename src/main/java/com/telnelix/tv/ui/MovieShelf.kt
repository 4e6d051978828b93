@file:OptIn(ExperimentalFoundationApi::class)

package com.telnelix.tv.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R
import com.telnelix.tv.data.Channel
import com.telnelix.tv.domain.genresOf
import com.telnelix.tv.domain.isSeries
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/** Most titles a single shelf shows. */
const val ROW_LIMIT = 12

/** Titles added to a grid per page. */
private const val GRID_PAGE = 120

/** Background of a non-primary hero button. */
val IDLE_BUTTON = Color(0xB36D6D6E)

/** Gap between grid posters. */
private val GRID_GAP = 12.dp

/** Base horizontal inset of a shelf. */
private val ROW_SIDE = 4.dp

/** Number of genres joined for the meta line. */
private const val HERO_GENRES = 3

/** Kind, year, length and the first genres of a title, joined into one line. */
@Composable
fun heroMeta(title: Channel, genreLabel: (String) -> String): String {
    val kind = stringResource(
        if (isSeries(title)) R.string.movie_kind_series else R.string.movie_kind_movie
    )
    // An empty genre list becomes null, so listOfNotNull drops it instead of leaving a trailing
    // separator.
    val genres = genresOf(title).take(HERO_GENRES).joinToString(", ") { genreLabel(it) }
        .takeIf { it.isNotEmpty() }
    // The kind is always present, so the line is never empty. Missing parts leave no stray
    // separator. Example: "Movie  ·  2019  ·  1h 25m  ·  Drama, Comedy".
    return listOfNotNull(
        kind,
        title.year?.toString(),
        title.duration?.let { lengthLabel(it) },
        genres,
    ).joinToString("  \u00b7  ")
}

/** Running time as "1h 25m", or "45m" under an hour. */
fun lengthLabel(minutes: Int): String =
    if (minutes >= 60) "${minutes / 60}h ${minutes % 60}m" else "${minutes}m"

/** The meta line of a title, followed by its age rating badge when it has one. */
@Composable
fun TitleFacts(title: Channel, genreLabel: (String) -> String, color: Color, style: TextStyle) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            heroMeta(title, genreLabel),
            modifier = Modifier.weight(1f, fill = false),
            color = color,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = style,
        )
        // The badge is drawn only when the title has an age rating.
        title.age?.let { age ->
            Text(
                age,
                modifier = Modifier
                    .border(1.dp, color.copy(alpha = 0.7f), RoundedCornerShape(3.dp))
                    .padding(horizontal = 6.dp),
                color = color,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                style = style,
            )
        }
    }
}

/** Play and details buttons of the hero; [playFocus] is attached to the play button. */
@Composable
fun HeroButtons(playFocus: FocusRequester, onPlay: () -> Unit, onDetails: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only the play button takes playFocus, so it is the button that can be given initial
        // focus.
        HeroButton(
            "\u25b6  " + stringResource(R.string.movies_play),
            true,
            onPlay,
            Modifier.focusRequester(playFocus),
        )
        HeroButton("\u24d8  " + stringResource(R.string.movies_details), false, onDetails)
    }
}

/** A filled hero button; the primary one is drawn in ink, the others translucent. */
@Composable
fun HeroButton(label: String, isPrimary: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(6.dp)
    Pressable(onClick, modifier, focusScale = 1.06f) { focused ->
        Text(
            label,
            Modifier
                .background(if (isPrimary) ink else IDLE_BUTTON, shape)
                .let { if (focused) it.border(3.dp, focusInk, shape) else it }
                .padding(horizontal = 24.dp, vertical = 10.dp),
            color = if (isPrimary) screen else Color.White,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

//  Row shelf — one genre or category as a horizontal strip of posters

/**
 * One shelf: a heading over a horizontal strip of [cardWidth] posters.
 *
 * [focusTitleId]: when set and found in this shelf, the strip opens
 * scrolled to that title.
 * Off TV, the position the strip settles on is reported through
 * [LocalTitleFocus].
 */
@Composable
fun ShelfRow(
    label: String,
    titles: List<Channel>,
    cardWidth: Dp,
    isTv: Boolean,
    focusTitleId: String?,
    hasMore: Boolean,
    onMore: () -> Unit,
    onPlay: (Channel) -> Unit,
    onLongPress: ((Channel) -> Unit)?,
    isBrowse: Boolean = false,
    side: Dp = 0.dp,
    modifier: Modifier = Modifier,
) {
    // Cap every shelf at ROW_LIMIT titles.
    val shown = titles.take(ROW_LIMIT)
    val focusIndex = shown.indexOfFirst { it.id == focusTitleId }
    // rememberLazyListState uses this index only when the state is first created, so a later
    // change of focusTitleId does not scroll an existing strip. A missing title gives -1, which is
    // clamped to the first item.
    val state = rememberLazyListState(maxOf(focusIndex, 0))
    // Touch: report the title the strip comes to rest on once scrolling stops.
    if (!isTv) {
        // Composition locals can only be read during composition, so the callback is read here and
        // passed into the effect as a key.
        val onFocus = LocalTitleFocus.current
        // Collection restarts when the shelf contents or the callback change, so a stale list is
        // never indexed. getOrNull skips an index the list no longer has.
        LaunchedEffect(state, shown, onFocus) {
            // Pairing the scroll flag with the index means index changes during a fling are
            // dropped. Only the resting position passes, and distinctUntilChanged stops the same
            // rest index from being reported twice.
            snapshotFlow { state.isScrollInProgress to state.firstVisibleItemIndex }
                .filter { (inMotion, _) -> !inMotion }
                .map { (_, firstVisible) -> firstVisible }
                .distinctUntilChanged()
                .collect { shown.getOrNull(it)?.let(onFocus) }
        }
    }
    Column(modifier = modifier) {
        // Browse rows sit closer to the row above than ordinary shelves do.
        Row(
            modifier = Modifier.padding(
                start = 2.dp + side,
                top = if (isBrowse) 6.dp else 22.dp,
                end = side,
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) makes the heading take the free width, which pushes the see-more link to
            // the end edge.
            Text(
                label,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Black,
            )
            // Link that opens the whole list.
            if (hasMore) SeeMoreLink(onMore)
        }
        // Browse rows pin the focused card to the start edge; other rows keep the
        // surrounding bring-into-view behaviour.
        val rowBringIntoView = if (isBrowse) pinToStart(ROW_SIDE + side)
        else LocalBringIntoViewSpec.current
        // The override applies only to scrolling inside this strip. The enclosing screen keeps its
        // own spec.
        CompositionLocalProvider(LocalBringIntoViewSpec provides rowBringIntoView) {
            LazyRow(
                state = state,
                contentPadding = PaddingValues(horizontal = ROW_SIDE + side, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // LazyRow item keys must be unique, so the titles shown in one shelf need distinct
                // ids.
                items(shown, key = { it.id }) { ch ->
                    MovieCard(
                        channel = ch,
                        width = cardWidth,
                        isTv = isTv,
                        onPlay = { onPlay(ch) },
                        onLongPress = if (isBrowse || onLongPress == null) null else ({ onLongPress(ch) }),
                        isBrowse = isBrowse,
                    )
                }
                // Trailing tile that opens the whole list.
                if (hasMore) {
                    // This key shares the key space with the title ids above it.
                    item(key = "more") { SeeMoreTile(cardWidth, onMore) }
                }
            }
        }
    }
}

/** Link that asks for more titles. */
@Composable
fun SeeMoreLink(onClick: () -> Unit) = Pressable(onClick, focusScale = 1.04f) {
    Text(stringResource(R.string.movies_see_more))
}

/**
 * Same invitation as the link, but shaped like a poster, so it shows at the
 * end of the rail. Always the last item of the strip.
 */
@Composable
internal fun SeeMoreTile(width: Dp, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Pressable(onClick, modifier = Modifier.width(width), focusScale = 1.07f) { focused ->
        val border = if (focused) focusInk else line
        // Poster proportions, so the tile lines up with the covers beside it.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .background(line.copy(alpha = 0.5f), shape)
                .border(if (focused) 3.dp else 1.dp, border, shape),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    "›",
                    color = if (focused) focusInk else ink,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.displaySmall,
                )
                Text(
                    stringResource(R.string.movies_see_more),
                    color = if (focused) focusInk else ink,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

//  The full grid — one genre (or one whole list) as a poster wall

/**
 * A genre or list opened in full: a wall of posters that shows [GRID_PAGE]
 * titles at a time, with a link to the next page while titles remain.
 */
@Composable
fun TitleGrid(
    titles: List<Channel>,
    cardWidth: Dp,
    onPlay: (Channel) -> Unit,
) {
    // Resets when the titles change — each opening starts at one page.
    var shown by remember(titles) { mutableIntStateOf(GRID_PAGE) }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(top = 14.dp)) {
        // As many columns of about [cardWidth] as fit, at least two; posters
        // then stretch to share the full width.
        val columns = (((maxWidth + GRID_GAP) / (cardWidth + GRID_GAP)).toInt()).coerceAtLeast(2)
        // Worked example: maxWidth 900dp, cardWidth 140dp and a gap of 12dp give 912 / 152 = 6
        // columns, and (900 - 5 × 12) / 6 = 140dp per poster. A 200dp width still gives 2 columns,
        // each 94dp.
        val laidWidth = (maxWidth - GRID_GAP * (columns - 1)) / columns
        Column(
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // take never exceeds the list, so shown may run past titles.size after the last page.
            val visible = titles.take(shown)
            for (i in visible.indices step columns) {
                Row(horizontalArrangement = Arrangement.spacedBy(GRID_GAP), verticalAlignment = Alignment.Top) {
                    // The end is clamped so the last row can be short. With 13 titles in 6 columns
                    // the rows hold 6, 6 and 1. Short rows keep laidWidth, so they line up with
                    // the rows above.
                    visible.subList(i, (i + columns).coerceAtMost(visible.size)).forEach { ch ->
                        MovieCard(ch, laidWidth, false, { onPlay(ch) }, null)
                    }
                }
            }
            // Offer the next page while the wall stops short of the list.
            if (titles.size > shown) SeeMoreLink { shown += GRID_PAGE }
        }
    }
}

/** Cover width in the details sheet. */
private val DETAILS_COVER = 150.dp

/** The description's height cap inside the details sheet. */
private const val DETAILS_DESCRIPTION_LINES = 8

@Composable
fun TitleDetails(
    title: Channel,
    genreLabel: (String) -> String,
    onPlay: () -> Unit,
    onSimilar: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    FullScreenSheet(title.name, onDismiss) {
        // Identity: the cover beside the facts it belongs to.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            MovieCover(title, Modifier.width(DETAILS_COVER))
            // weight(1f) gives the facts column all the width left beside the fixed-width cover.
            Column(
                Modifier.padding(start = 20.dp).weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                TitleFacts(title, genreLabel, color = muted, style = MaterialTheme.typography.bodyLarge)
                // A title without a description shows no text block, and the play button moves up.
                title.description?.let {
                    Text(
                        it,
                        maxLines = DETAILS_DESCRIPTION_LINES,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                PrimaryButton(stringResource(R.string.movies_play), onPlay)
                // Shown only when a similar-titles action is given.
                onSimilar?.let { SecondaryButton(stringResource(R.string.movies_similar), it) }
            }
        }
    }
}
