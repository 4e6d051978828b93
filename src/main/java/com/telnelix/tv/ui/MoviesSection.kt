/*
 * Runs the whole Movies tab from local state: nav, the search flag and text, the add flag, and the
 * titles picked for details or removal. isHome is true only with a default nav, no query and the
 * search closed. On home, the billboard and shelves draw over the backdrop; otherwise a scrolling
 * column shows loading, failure, search results or the titles the nav selects. Back and goHome
 * lead to the same reset, and the details, remove and add sheets sit above whichever view shows.
 */
package com.telnelix.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.MovieProgress
import com.telnelix.tv.domain.AddError
import com.telnelix.tv.domain.FILM_GENRES
import com.telnelix.tv.domain.MINE_ROW
import com.telnelix.tv.domain.asLink
import com.telnelix.tv.domain.genresOf
import com.telnelix.tv.domain.homeRows
import com.telnelix.tv.domain.searchMovies
import com.telnelix.tv.domain.sourceOf
import kotlinx.coroutines.launch

/**
 * Milliseconds per day; the current time divided by it gives the whole-day number handed to
 * homeRows, so 172_800_000 ms gives day 2.
 */
private const val DAY_MS = 86_400_000L

/**
 * The Movies tab. Home: the billboard and the shelves. A tab, See more, a genre or a provider:
 * a grid of its titles (My list: a row whose cards remove on long-press). A typed query: the
 * matching providers, genres and titles. Plus the details, add-by-link and remove sheets.
 */
@Composable
fun MoviesSection(
    movies: MoviesUiState,
    scrollState: ScrollState,
    isTv: Boolean,
    focusChannelId: String?,
    bottomPadding: Dp,
    edgeH: Dp,
    edgeV: Dp,
    onOpenChannels: () -> Unit,
    actions: MoviesActions,
) {
    val context = LocalContext.current
    // A default MovieNav stands for home, since isHome compares nav against a fresh one.
    val nav = remember { mutableStateOf(MovieNav()) }
    val isSearchOpen = remember { mutableStateOf(false) }
    val isAdding = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    // A non-null value here or in removing opens the details sheet or the remove sheet for that
    // title.
    var details by remember { mutableStateOf<Channel?>(null) }
    var removing by remember { mutableStateOf<Channel?>(null) }
    // Shared with the billboard so its Play button can take focus on TV.
    val playFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val view = movies.view
    val genreNames = FILM_GENRE_LABELS.map { stringResource(it) }
    // A genre's label is the name at the same index as the genre in FILM_GENRES, and a genre not
    // found there (index -1) shows as its raw value. Remembering the lambda by the names keeps it
    // the same across recompositions, which also keeps the cached search result below valid.
    val genreLabel = remember(genreNames) { { genre: String -> genreNames.getOrElse(FILM_GENRES.indexOf(genre)) { genre } } }
    // Rows are rebuilt only when view changes, so recent progress and the day number are read at
    // that moment, not on every recomposition.
    val rows = remember(view) { homeRows(view, MovieProgress(context).recent(), System.currentTimeMillis() / DAY_MS) }
    // An open search field leaves the billboard, so the field keeps its focus while the query grows.
    val isHome = nav.value == MovieNav() && query.value.isBlank() && !isSearchOpen.value
    val goHome = { nav.value = MovieNav(); query.value = ""; isSearchOpen.value = false }
    // Enabled only away from home, so Back at home is left to other handlers.
    BackHandler(enabled = !isHome, onBack = goHome)
    // A tab closes the search, applies its nav and scrolls the page back to the top.
    val go = remember {
        { change: () -> Unit -> query.value = ""; isSearchOpen.value = false; change(); scope.launch { scrollState.scrollTo(0) }; Unit }
    }
    // The top bar gets onOpenChannels on home and goHome elsewhere.
    val topBar = MoviesSectionTopBar(
        Modifier.padding(horizontal = edgeH), edgeV, if (isHome) onOpenChannels else goHome, isHome, go, nav, isSearchOpen, isAdding, query,
    )
    val cardWidth = if (isTv) 150.dp else 110.dp
    MoviesBackdropFrame(view.hero, showBackdrop = isHome && !view.isEmpty) { _ ->
        if (isHome && !view.isEmpty) {
            // Playing from the billboard uses the heroes as the list; a long press removes a title
            // only on the My list row and does nothing on other rows.
            MovieBrowse(
                view.heroes, view.heroIntervalSeconds, rows, focusChannelId, cardWidth, edgeH, playFocus, genreLabel, movieRowLabel,
                BrowseActions(
                    onPlay = { actions.onPlay(it, view.heroes) },
                    onPlayInRow = actions.onPlay,
                    onDetails = { details = it },
                    onMore = { row -> nav.value = MovieNav(rowId = row.id) },
                    onLongPress = { row -> { title -> if (row.isMine) removing = title } },
                ),
                { topBar() },
            )
        } else Column(Modifier.fillMaxSize().verticalScroll(scrollState).padding(bottom = bottomPadding)) {
            topBar()
            Column(Modifier.padding(horizontal = edgeH)) {
                val current = nav.value
                val typed = query.value
                // Loading and failure are checked first, so they hide both a typed query and the
                // nav's titles.
                when {
                    movies.isLoading -> Message(stringResource(R.string.movies_loading))
                    movies.hasFailed -> Message(stringResource(R.string.movies_failed), actionLabel = stringResource(R.string.retry),
                        onAction = actions.onRetry)
                    typed.isNotBlank() -> {
                        // Cached per view, query and label function, so recompositions do not
                        // search again.
                        val found = remember(view, typed, genreLabel) { searchMovies(view.titles, typed, genreLabel) }
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                            // Matching providers come first in the tab row, then matching genres.
                            items(found.providers.size) { FilterTabItem(found.providers, nav, query).invoke(this, it) }
                            items(found.genres.size, contentType = MoviesContentTypeSelector({ "genre" }, found.genres)) {
                                GenreTabItem(found.genres, genreLabel, nav, query)(this, it)
                            }
                        }
                        // When no titles match, the message shows while the tabs above it still
                        // show.
                        if (found.titles.isEmpty()) Message(stringResource(R.string.movies_no_results))
                        else TitleGrid(found.titles, cardWidth) { actions.onPlay(it, found.titles) }
                    }
                    else -> {
                        // The nav fields are checked in this order, and the first one that is set
                        // decides; a row id no longer among the rows gives an empty list.
                        val titles = when {
                            current.rowId != null -> rows.firstOrNull { it.id == current.rowId }?.titles.orEmpty()
                            current.genre != null -> view.titles.filter { current.genre in genresOf(it) }
                            current.provider != null -> view.titles.filter { sourceOf(it) == current.provider }
                            current.kind != null -> view.titles.filter { current.kind in it.categories }
                            else -> view.titles
                        }
                        // The My list row gets its own empty message and, when it has titles, a
                        // shelf whose long press asks to remove a title, instead of a grid.
                        if (titles.isEmpty()) {
                            Message(stringResource(if (current.rowId == MINE_ROW) R.string.movies_mine_empty else R.string.movies_empty))
                        } else if (current.rowId == MINE_ROW) ShelfRow(
                            stringResource(R.string.movies_mine), titles, cardWidth, isTv, focusChannelId, false, {},
                            { actions.onPlay(it, titles) }, { removing = it },
                        )
                        else TitleGrid(titles, cardWidth) { actions.onPlay(it, titles) }
                    }
                }
            }
        }
    }
    // Play from details uses the heroes as the list; Similar exists only when the title has a
    // genre, and then it closes the sheet and opens the title's first genre.
    details?.let { title ->
        TitleDetails(
            title, genreLabel,
            onPlay = { details = null; actions.onPlay(title, view.heroes) },
            onSimilar = genresOf(title).firstOrNull()?.let { genre -> { details = null; NavByGenre(genre, nav, query)() } },
            onDismiss = { details = null },
        )
    }
    // Both buttons clear removing first, so the sheet closes whether the title is removed or kept.
    removing?.let { title ->
        FullScreenSheet(stringResource(R.string.movie_remove_title), { removing = null }) {
            Text(title.name, style = MaterialTheme.typography.titleMedium)
            PrimaryButton(stringResource(R.string.movie_remove), { removing = null; actions.onRemove(title) })
            SecondaryButton(stringResource(R.string.movie_keep), { removing = null })
        }
    }
    // A title added from the Series tab goes to the series, otherwise to the films.
    if (isAdding.value) AddTitleSheet(movies, if (nav.value.kind == "series") "series" else "movies", actions) { isAdding.value = false }
}

/** Add a title by link: the link must read as http(s) (asLink); a refused add shows its reason. */
@Composable
private fun AddTitleSheet(movies: MoviesUiState, section: String, actions: MoviesActions, onClose: () -> Unit) {
    var link by remember { mutableStateOf("") }
    // A text that is not a link is refused here, and the refusal clears on the next edit as the server's do.
    var isInvalid by remember { mutableStateOf(false) }
    // Text that asLink rejects sets the local refusal; an accepted link goes to onAdd together
    // with onClose instead of closing the sheet here.
    val add = { asLink(link)?.let { actions.onAdd(it, section, onClose) } ?: run { isInvalid = true } }
    // Dismissing clears any server error first, so a reopened sheet starts without it.
    FullScreenSheet(stringResource(R.string.add_movie_title), { actions.onClearAddError(); onClose() }) {
        Text(stringResource(R.string.add_movie_hint), color = muted)
        // Each edit clears both the local refusal and the server's error.
        LinkField(link, stringResource(R.string.add_movie_placeholder), KeyboardType.Uri, true, add) {
            link = it; isInvalid = false; actions.onClearAddError()
        }
        (movies.addError ?: AddError.INVALID.takeIf { isInvalid })?.let { Text(stringResource(addErrorText(it)), color = dangerRed) }
        PrimaryButton(stringResource(R.string.add_movie_go), add, isBusy = movies.isAdding)
    }
}

/**
 * The when is exhaustive, so a new AddError value fails to compile until it is given a message.
 */
private fun addErrorText(error: AddError): Int = when (error) {
    AddError.NOT_PLAYING -> R.string.add_movie_err_playing
    AddError.NO_STREAM -> R.string.add_movie_err_nostream
    AddError.FULL -> R.string.add_movie_err_full
    AddError.TOO_MANY -> R.string.add_movie_err_many
    // INVALID also covers the local refusal raised when asLink rejects the text.
    AddError.INVALID -> R.string.add_movie_err_invalid
    AddError.NETWORK -> R.string.add_movie_err_network
    AddError.UNKNOWN -> R.string.add_movie_err_unknown
}
