package com.telnelix.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R
import com.telnelix.tv.data.RadioStation
import com.telnelix.tv.domain.AirState
import com.telnelix.tv.domain.RADIO_GENRES
import com.telnelix.tv.domain.airStateOf
import com.telnelix.tv.domain.showsAirLine
import com.telnelix.tv.playback.RadioPlayback

// Fewest stations a genre needs to get its own landing shelf.
private const val MIN_GENRE_ROW = 3

internal const val STATION_ART_SHARE = 0.8f
private val TV_STATION_CARD = 116.dp
private val PHONE_STATION_CARD = 108.dp

// The string resource naming a radio genre; unknown genres fall back to manele.
internal fun genreLabel(genre: String): Int = when (genre) {
    "hiphop" -> R.string.genre_hiphop
    "rock" -> R.string.genre_rock
    "jazz" -> R.string.genre_jazz
    "classical" -> R.string.genre_classical
    "dance" -> R.string.genre_dance
    "news" -> R.string.genre_news
    "folk" -> R.string.genre_folk
    "pop" -> R.string.genre_pop
    else -> R.string.genre_manele
}

/** A genre tab (favourites, all, or one of [RADIO_GENRES]), marked while it is the chosen one. */
@Composable
private fun GenreChip(genre: String, state: RadioUiState, onGenre: (String) -> Unit) {
    val label = when (genre) {
        "fav" -> stringResource(R.string.favorites)
        "all" -> stringResource(R.string.all)
        else -> stringResource(genreLabel(genre))
    }
    FilterTab(label, null, isSelected = state.genre == genre, onClick = { onGenre(genre) })
}

/** Up to two genres + the bitrate (or codec) behind a row's meta line. */
fun stationMeta(station: RadioStation): String {
    // Blank pieces from stray commas or an empty tag string are removed before the first two are
    // taken.
    val tags = station.tags.split(',')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .take(2)
    // A positive bitrate wins over the codec; an empty codec is dropped below. Tags "pop,
    // rock,jazz" at 128 give "pop · rock · 128 kbps"; no tags, bitrate 0 and codec "MP3" give
    // "MP3".
    val quality = if (station.bitrate > 0) "${station.bitrate} kbps" else station.codec
    return (tags + listOfNotNull(quality.ifEmpty { null })).joinToString(" · ")
}

/**
 * The Radio tab: genre chips over either the spotlight shelves or the station
 * grid.
 */
@Composable
fun RadioSection(
    state: RadioUiState,
    playback: RadioPlayback,
    isTv: Boolean,
    bottomPadding: Dp,
    onGenre: (String) -> Unit,
    onPlay: (RadioStation) -> Unit,
    onFavorite: (RadioStation) -> Unit,
    onRetry: () -> Unit,
) {
    val visible = state.visible
    val favorites = state.favoriteIds
    // Back closes the genre browser first.
    var browsing by rememberSaveable { mutableStateOf(false) }
    // Enabled only while browsing, so otherwise Back reaches the handlers outside this tab.
    BackHandler(enabled = browsing) { browsing = false }
    // Any chip choice also leaves the browser, so the new genre is not hidden behind it.
    val chooseGenre: (String) -> Unit = { genre ->
        browsing = false
        onGenre(genre)
    }
    // The spotlight's all-stations action opens the browser; any other genre
    // is a normal selection.
    val spotlightChooseGenre: (String) -> Unit = { genre ->
        if (genre == "all") browsing = true else chooseGenre(genre)
    }
    // Shelves show only with no search and the browser closed. Favorites shows them even while
    // loading or failed, since it reads saved stations; other genres need a finished, successful
    // load. With nothing visible the list branch shows the empty message instead.
    val spotlight =
        state.query.isEmpty() && !browsing && visible.isNotEmpty() &&
            (state.genre == "fav" || (!state.isLoading && !state.hasFailed))
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The station selector: favorites lead, all second, then every genre.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            item {
                GenreChip("fav", state, chooseGenre)
            }
            item {
                GenreChip("all", state, chooseGenre)
            }
            // Genres are keyed by name, so the list must hold no duplicates; Compose lazy lists
            // require unique keys.
            items(RADIO_GENRES.size, key = { RADIO_GENRES[it] }) { index ->
                GenreChip(RADIO_GENRES[index], state, chooseGenre)
            }
        }
        // The spotlight shelves replace the grid while no search or browsing is
        // active. Favorites reads saved stations, so it shows even while the
        // network is loading or down; other genres wait for the source and
        // offer a retry when it fails.
        if (spotlight) {
            StationSpotlight(
                state, visible, playback, isTv, bottomPadding,
                onPlay, onFavorite, spotlightChooseGenre,
            )
        } else {
            // The count picks the plural form and fills the number, e.g. 1 gives the singular
            // text.
            Text(
                pluralStringResource(R.plurals.station_count, visible.size, visible.size),
                color = muted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 2.dp, top = 6.dp, bottom = 2.dp),
            )
            // Loading and failure are checked before emptiness, so an empty list during a fetch
            // shows the spinner or retry, not "no stations". Favorites skips both and goes
            // straight to its own empty message.
            when {
                state.genre != "fav" && state.isLoading ->
                    Message(stringResource(R.string.radio_loading), loading = true)

                state.genre != "fav" && state.hasFailed ->
                    Message(
                        text = stringResource(R.string.radio_failed),
                        actionLabel = stringResource(R.string.retry),
                        onAction = onRetry,
                    )

                // Saved favorites can be empty before any network interaction.
                visible.isEmpty() && state.genre == "fav" ->
                    Message(stringResource(R.string.favorites_empty_radio))

                visible.isEmpty() ->
                    Message(stringResource(R.string.radio_none))

                else -> {
                    // Adaptive grid: as many columns as the screen fits.
                    val cellMinSize = if (isTv) 360.dp else 300.dp
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(cellMinSize),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding =
                            PaddingValues(start = 2.dp, top = 10.dp, end = 2.dp, bottom = bottomPadding),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalArrangement = Arrangement.spacedBy(28.dp),
                    ) {
                        // Station ids key the cells and must be unique within the visible list, or
                        // the lazy grid throws.
                        items(visible.size, key = { visible[it].id }) { index ->
                            val station = visible[index]
                            StationRow(
                                station = station,
                                isCurrent = playback.station?.id == station.id,
                                playback = playback,
                                isFavorite = favorites.contains(station.id),
                                onPlay = { onPlay(station) },
                                onFavorite = { onFavorite(station) },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun StationRow(
    station: RadioStation,
    isCurrent: Boolean,
    playback: RadioPlayback,
    isFavorite: Boolean,
    onPlay: () -> Unit,
    onFavorite: () -> Unit,
) {
    // Built from the single player's state, not this row; only the current row shows it, through
    // AirLine and OnAirSign.
    val air = airStateOf(playback.isPlaying, playback.isBuffering, playback.hasFailed)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        StationLine(station, isCurrent, air, playback, isFavorite, onPlay, onFavorite)
        // The broadcast graph sits under the current station while its air
        // state asks for it.
        if (isCurrent && showsAirLine(air)) {
            AirLine(air)
        }
    }
}

@Composable
private fun StationLine(
    station: RadioStation,
    isCurrent: Boolean,
    air: AirState,
    playback: RadioPlayback,
    isFavorite: Boolean,
    onPlay: () -> Unit,
    onFavorite: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
        // A long press toggles the favorite, same as the star.
        Pressable(
            onClick = onPlay,
            modifier = Modifier.weight(1f),
            onLongClick = onFavorite,
        ) { focused ->
            Row(
                Modifier.padding(vertical = 8.dp),
                Arrangement.Start,
                Alignment.CenterVertically,
            ) {
                // Ink bar marks the focused row.
                Box(
                    Modifier
                        .width(3.dp)
                        .height(36.dp)
                        .background(if (focused) focusInk else Color.Transparent, RoundedCornerShape(50)),
                )
                Spacer(Modifier.width(10.dp))
                StationArtwork(station.id, station.favicon, station.name, 46.dp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        station.name,
                        fontWeight = if (focused || isCurrent) FontWeight.Black else FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Without a now-playing title the current station falls back to its meta line
                    // like any other.
                    val nowPlaying = if (isCurrent) playback.nowPlaying else null
                    Text(
                        // The current station's resting state is what's on air; other
                        // stations keep their genre/bitrate line.
                        if (nowPlaying != null) "♪ $nowPlaying" else stationMeta(station),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = if (nowPlaying != null) ink else muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                if (isCurrent) {
                    Spacer(Modifier.width(10.dp))
                    OnAirSign(air)
                }
            }
        }
        // The star sits outside the pressable area, so it is a separate target and does not start
        // playback.
        StarButton(isFavorite, onFavorite)
    }
}

/**
 * Tags are compared after lowercasing and dropping every non-letter, so "Hip-Hop" or " hip hop"
 * counts as "hiphop"; the whole tag must equal the genre, so "jazzrock" matches neither jazz nor
 * rock.
 */
private fun RadioStation.hasGenre(tag: String): Boolean =
    tags.split(',').any { part -> part.lowercase().filter { it.isLetter() } == tag }

/**
 * The landing hub: shelves of stations stacked in a [SpotlightPage]. On the
 * all-stations landing the shelves are favorites, all stations and each genre
 * with enough stations; a chosen genre shows its own rows.
 */
@Composable
private fun StationSpotlight(
    state: RadioUiState,
    visible: List<RadioStation>,
    playback: RadioPlayback,
    isTv: Boolean,
    bottomPadding: Dp,
    onPlay: (RadioStation) -> Unit,
    onFavorite: (RadioStation) -> Unit,
    onGenre: (String) -> Unit,
) {
    val favorites = state.favoriteIds
    // The genre labels key the shelf list, so it rebuilds when they change.
    val favoritesLabel = stringResource(R.string.favorites)
    val everythingLabel = stringResource(R.string.spotlight_all_stations)
    val genreLabels = RADIO_GENRES.map { stringResource(genreLabel(it)) }
    // The landing shelves: favorites, all stations, then each genre.
    val landing = remember(state.stations, state.favorites, genreLabels) {
        buildList {
            if (state.favorites.isNotEmpty())
                add(Shelf("fav", favoritesLabel, state.favorites) { onGenre("fav") })
            add(Shelf("all", everythingLabel, state.stations) { onGenre("all") })
            RADIO_GENRES.forEachIndexed { index, genre ->
                val slice = state.stations.filter { it.hasGenre(genre) }
                // A genre with fewer than MIN_GENRE_ROW matches, e.g. 2 stations, gets no landing
                // shelf.
                if (slice.size >= MIN_GENRE_ROW)
                    add(Shelf(genre, genreLabels[index], slice) { onGenre(genre) })
            }
        }
    }
    // A chosen genre shows its filtered stations as rows.
    val cardWidth = if (isTv) TV_STATION_CARD else PHONE_STATION_CARD
    val title =
        if (state.genre == "fav") favoritesLabel
        else stringResource(genreLabel(state.genre))
    val genreShelves = gridShelves(state.genre, title, visible, cardWidth, isTv)
    // Neutral landing → its shelves; chosen genre → its rows.
    val shelves = if (state.genre == "all") landing else genreShelves
    val listenLabel = stringResource(R.string.spotlight_listen)
    SpotlightPage(
        shelves = shelves,
        isTv = isTv,
        keyOf = { it.id },
        focusId = playback.station?.id,
        bottomPadding = bottomPadding,
        header = { station, modifier ->
            StationSpotlightItem(playback, listenLabel, favorites, onPlay, onFavorite, station, isTv, modifier)
        },
        tile = { station, focusRequester, onFocus ->
            val live = playback.station?.id == station.id
            SpotlightCard(
                title = station.name,
                width = cardWidth,
                ratio = 1f,
                isFavorite = favorites.contains(station.id),
                focus = focusRequester,
                onFocused = onFocus,
                onPlay = { onPlay(station) },
                onFavorite = { onFavorite(station) },
                // Only the playing station shows what's on air.
                now = if (live) playback.nowPlaying?.let { "♪ $it" } else null,
                clickable = !isTv,
            ) { picture ->
                StationPicture(station, picture)
            }
        },
    )
}
