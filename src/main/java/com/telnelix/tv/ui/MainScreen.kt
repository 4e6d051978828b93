/*
 * Builds the signed-in main screen: a top row, section tabs, a search field on the TV and Radio
 * pages, the current section's page and a mini player docked at the bottom, with sheets and
 * dialogs drawn on top. MainScreen keeps one remembered boolean for each sheet and shows that
 * sheet while it is true. It also sends the shared query to the radio or TV view model by section
 * and passes view-model method references down as callbacks. Effects keyed on the section, station
 * presence, country, PIN presence and the Magic Search flag trigger loads and locks. CountrySheet
 * sorts countries by their translated name and moves focus to the current one after scrolling to
 * it.
 */
package com.telnelix.tv.ui

import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telnelix.tv.R
import com.telnelix.tv.data.AccountOverview
import com.telnelix.tv.data.Country
import com.telnelix.tv.data.TvGraph
import com.telnelix.tv.domain.RADIO_TOUR
import com.telnelix.tv.playback.RadioPlayback
import kotlinx.coroutines.delay

/**
 * The wait between scrolling the country list and requesting focus, so the scrolled-to row can be
 * composed and attach its FocusRequester first; a request made before that can throw, which the
 * runCatching absorbs.
 */
private const val FOCUS_DELAY_MS = 80L

/**
 * The pause between a station first playing and the radio tour appearing.
 */
private const val RADIO_TOUR_DELAY_MS = 900L

/**
 * Fixed width of the help glyph button in the top row.
 */
private val HELP_WIDTH = 36.dp

/** The signed-in main screen: top row, the current section's page and the
 * sheets opened from it. Back clears search before it leaves the section. */
@Composable
internal fun MainScreen(
    tv: TvUiState,
    radio: RadioUiState,
    playback: RadioPlayback,
    overview: AccountOverview,
    section: Section,
    gridState: LazyGridState,
    movies: MoviesUiState,
    moviesVm: MoviesViewModel,
    moviesScroll: ScrollState,
    loading: Boolean,
    onSection: (Section) -> Unit,
    tvVm: TvViewModel,
    radioVm: RadioViewModel,
    onToggleTheme: () -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: (String, (AuthError?) -> Unit) -> Unit,
    onSetAdultPin: (current: String?, pin: String, onResult: (AuthError?) -> Unit) -> Unit,
    onRemoveAdultPin: (current: String, onResult: (AuthError?) -> Unit) -> Unit,
    onRemoveDevice: (String, (Boolean) -> Unit) -> Unit,
    onTvTour: () -> Unit,
) {
    // Each of these flags shows one sheet or dialog below while true, and each sheet's close
    // callback sets its flag back to false.
    var countrySheetOpen by remember { mutableStateOf(false) }
    var accountOpen by remember { mutableStateOf(false) }
    var pinOpen by remember { mutableStateOf(false) }
    var soundOpen by remember { mutableStateOf(false) }
    // Whether the radio tour is showing.
    var radioTourShown by remember { mutableStateOf(false) }
    // Besides showing the sheet, this flag keys the effect that loads featured titles or clears
    // suggestions.
    var magicOpen by remember { mutableStateOf(false) }
    // Remembered once, so the page and the TourOverlay see the same instance through
    // LocalTourTargets.
    val targets = remember { TourTargets() }
    val context = LocalContext.current
    // Used only to read and set radioTourSeen.
    val prefs = remember { TvGraph.get(context).prefs }
    // Leanback is the TV device feature; the result is computed once and passed to every section
    // page.
    val isTv = remember { context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) }

    // Both flows feed the MiniPlayer and the RadioSoundSheet.
    val sound by radioVm.sound.collectAsStateWithLifecycle()
    val eqAvailable by radioVm.isEqAvailable.collectAsStateWithLifecycle()
    // One stable carrier for the sound controls.
    val soundActions =
        remember(radioVm) {
            // Keyed on radioVm, so the MiniPlayer and the sound sheet get the same instance until
            // the view model itself changes.
            SoundActions(
                onVolume = radioVm::setVolume,
                onStepVolume = radioVm::stepVolume,
                onMute = radioVm::toggleMute,
                onPreset = radioVm::setEqPreset,
                onBand = radioVm::setEqBand,
            )
        }

    // Losing the PIN relocks the adult channels.
    val hasPin = overview.adult.hasPin
    // Runs on first composition and whenever hasPin changes, so a screen that opens without a PIN
    // locks once, and setting a PIN triggers nothing here.
    LaunchedEffect(hasPin) { if (!hasPin) tvVm.lockAdult() }

    // Uses the same 720 dp threshold as SearchField; it also picks the player floor height.
    val wide = LocalConfiguration.current.screenWidthDp >= 720
    // Radio uses its own query; every other section, including Movies and YouTube, reads and
    // writes the TV query.
    val query = if (section == Section.RADIO) radio.query else tv.query
    val setQuery =
        if (section == Section.RADIO) radioVm::setQuery else tvVm::setQuery
    // Room kept under the page for the docked player.
    val floor =
        when {
            // With no station the player is hidden, so a small margin is enough. A wide screen
            // keeps 96 dp, and a narrow one, for example 411 dp wide with a station playing, keeps
            // 128 dp.
            playback.station == null -> 16.dp
            wide -> 96.dp
            else -> 128.dp
        }
    // Gates both the search field and the Back handler.
    val searchPage = section == Section.TV || section == Section.RADIO

    // Movies load when their page is shown.
    LaunchedEffect(section) {
        // Re-runs each time the section switches back to Movies, so ensureLoaded must tolerate
        // repeated calls.
        if (section == Section.MOVIES) moviesVm.ensureLoaded()
    }

    // Help: on Radio, start the first visible station if nothing plays and show
    // the radio tour; elsewhere run the TV tour.
    val onHelp: () -> Unit = {
        if (section == Section.RADIO) {
            // A station that is already playing is reused; otherwise the first visible station is
            // started as a side effect of also. With an empty list the station stays null and no
            // tour is shown.
            val station = playback.station ?: radio.visible.firstOrNull()?.also(radioVm::play)
            // Only the Radio branch shows the tour here; any other section delegates to onTvTour.
            if (station != null) radioTourShown = true
        } else {
            onTvTour()
        }
    }

    // The radio tour shows once, shortly after a station first plays.
    val hasStation = playback.station != null
    // Fires on each change of hasStation. The seen flag is written before the delay, so if the
    // station stops within the delay and the effect is cancelled, the tour is skipped for good
    // rather than shown later.
    LaunchedEffect(hasStation) {
        if (hasStation && !prefs.radioTourSeen) {
            prefs.radioTourSeen = true
            delay(RADIO_TOUR_DELAY_MS)
            radioTourShown = true
        }
    }

    // Radio follows the TV country.
    LaunchedEffect(tv.country) { radioVm.showCountry(tv.country) }

    // Magic Search loads its featured list when it opens and clears its
    // suggestions when it closes.
    LaunchedEffect(magicOpen) {
        // Also runs with false on first composition, so suggestions are cleared once on entry.
        if (magicOpen) tvVm.loadFeatured() else tvVm.clearSuggestions()
    }

    // Back clears a search before it ever leaves the page.
    BackHandler(enabled = searchPage && query.isNotEmpty()) { setQuery("") }
    // Share these targets with the help overlay.
    CompositionLocalProvider(LocalTourTargets provides targets) {
        // The outer Box stacks the page column under the MiniPlayer, which is aligned to the
        // bottom edge.
        Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The country and account callbacks only raise flags; the sheets themselves are drawn
            // after the provider block.
            TopRow(tv, overview.account.email, { countrySheetOpen = true }, onToggleTheme, { accountOpen = true }, onHelp)
            // Switching tabs only reports the new section upward; the effects above react when it
            // comes back.
            SectionTabs(section, onSection, Modifier.padding(horizontal = 16.dp))
            if (searchPage) {
                SearchField(query, section, setQuery, Modifier.fillMaxWidth().padding(horizontal = 16.dp))
            }
            // weight(1f) gives the page all height left between the header rows and the floor
            // spacer.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (section) {
                    Section.RADIO -> RadioSection(radio, playback, isTv, 0.dp, radioVm::selectGenre, radioVm::play,
                        radioVm::toggleFavorite, radioVm::retry)
                    // Movie titles play through tvVm, and the actions object is remembered per
                    // pair of view models; the add-by-link callback drops moviesVm's result and
                    // only calls done.
                    Section.MOVIES -> MoviesSection(movies, moviesScroll, isTv, tv.focusChannelId, 0.dp, 16.dp, 0.dp,
                        { onSection(Section.TV) },
                        remember(moviesVm, tvVm) { MoviesActions({ title, row -> tvVm.play(title, row) }, moviesVm::retry,
                            { link, kind, done -> moviesVm.addByLink(link, kind) { done() } }, moviesVm::clearAddError, moviesVm::remove) })
                    // Receives only the device flag.
                    Section.YOUTUBE -> YouTubeSection(isTv)
                    else -> Column {
                        // The clear callback empties the TV query directly, whatever search text
                        // is shown.
                        MagicSearchButton(tv.query, { magicOpen = true }, { tvVm.setQuery("") })
                        TvSection(tv, gridState, isTv, hasPin, 0.dp, tvVm::selectCategory, { pinOpen = true }, tvVm::play,
                            tvVm::toggleFavorite, tvVm::start, tvVm::ask, tvVm::addToGrid)
                    }
                }
            }
            // Reserves the floor height so the docked MiniPlayer, drawn over the column, does not
            // cover the end of the page.
            Spacer(Modifier.height(floor))
        }
        // Drawn after the column inside the Box, so it paints over the page.
        MiniPlayer(playback, sound, wide, soundActions, { soundOpen = true }, radioVm::togglePlayback, radioVm::stopPlayback,
            Modifier.align(Alignment.BottomCenter))
        }
        // Sits inside the provider, so it reads the same targets that the page registered.
        if (radioTourShown) TourOverlay(RADIO_TOUR, targets, onFinish = { radioTourShown = false })
    }
    // Magic Search writes a picked phrase back to the search field.
    if (magicOpen) MagicSearchSheet(tv.query, tv.suggestions, tv.suggestedFor, tv.featured, tvVm::suggest,
        { ch, among -> magicOpen = false; tvVm.play(ch, among) }, { magicOpen = false; if (tv.category == "fav") tvVm.selectCategory("all"); tvVm.setQuery(it) }, { magicOpen = false })
    // A pick closes the sheet and changes the TV country, and the radio list follows through the
    // effect keyed on tv.country.
    if (countrySheetOpen) {
        CountrySheet(tv.countries, tv.country, onPick = { countrySheetOpen = false; tvVm.selectCountry(it) }, onDismiss = { countrySheetOpen = false })
    }
    // Profile, settings and sign-out.
    if (accountOpen) {
        // Sign-out closes the dialog before calling onSignOut; the delete, PIN and device
        // callbacks pass straight through.
        AccountDialog(overview, { accountOpen = false; onSignOut() }, onDeleteAccount, onSetAdultPin, onRemoveAdultPin, onRemoveDevice, { accountOpen = false })
    }
    if (soundOpen) {
        // Shares soundActions with the MiniPlayer, so both controls change the same view-model
        // state.
        RadioSoundSheet(sound, eqAvailable, soundActions, { soundOpen = false })
    }
    // Dismissing the PIN sheet keeps the adult channels locked.
    if (pinOpen) AdultPinSheet(
        { pin, onResult -> tvVm.unlockAdult(pin) { e -> onResult(e); if (e == null) pinOpen = false } },
        { pinOpen = false; tvVm.lockAdult() },
    )
}

/** The brand row: mark, the country chip and the help/theme/account glyphs. */
@Composable
internal fun TopRow(tv: TvUiState, email: String, onCountry: () -> Unit, onToggleTheme: () -> Unit, onAccount: () -> Unit, onTour: () -> Unit) {
    // Null when tv.country is not in the list, and then the chip shows the plain country label.
    val current = tv.countries.firstOrNull { it.code == tv.country }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Brandmark()
        // Nothing else on the line, so the country chooser can flex to the open
        // middle and pin hard against the glyphs.
        Box(Modifier.weight(1f).padding(start = 8.dp), contentAlignment = Alignment.CenterEnd) {
            // The chip is right-aligned within the flexible box, so it stays next to the glyphs.
            Pressable(onClick = onCountry) { focused ->
                // Long names ellipsize rather than push the glyphs aside.
                val label =
                    current?.let { "${it.flag}  ${countryName(it.code, it.name, stringResource(R.string.country_other))}  ▾" }
                        ?: stringResource(R.string.country)
                // maxLines = 1 with ellipsis keeps the row to one line.
                Text(label, style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp).underline(if (focused) focusInk else Color.Transparent))
            }
        }
        // HELP_WIDTH fixes this button's width, so the "?" glyph takes up the same space on every
        // screen.
        GlyphButton(
            stringResource(R.string.tour_help),
            onTour,
            Modifier.width(HELP_WIDTH),
        ) {
            // The visible glyph; the spoken label comes from the string passed first.
            Text("?", fontWeight = FontWeight.Bold)
        }
        // The theme label names the state it switches to.
        GlyphButton(stringResource(if (isDarkTheme) R.string.theme_light else R.string.theme_dark), onToggleTheme) {
            // The icon stays the same; only its label changes with the theme.
            Text("◐")
        }
        Spacer(Modifier.width(6.dp))
        // Read here because stringResource is composable and the semantics block is not.
        val accountDesc = stringResource(R.string.account_title)
        // A fixed 40 dp pressable area holding the initial on a brand-coloured circle.
        Pressable(onClick = onAccount, modifier = Modifier.size(40.dp)
            .semantics { contentDescription = accountDesc }) { nodeFocused ->
            Box(Modifier.background(brand, RoundedCornerShape(50)).underline(if (nodeFocused) ink else Color.Transparent), contentAlignment = Alignment.Center) {
                // take(1) on an empty email gives an empty string, so the circle is left blank
                // rather than throwing.
                Text(email.take(1).uppercase(), color = onBrand,
                    fontWeight = FontWeight.Black)
            }
        }
    }
}

/** The search field with a quiet placeholder glyph. */
@Composable
internal fun SearchField(
    query: String,
    section: Section,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
) {
    // The same 720 dp width test as MainScreen, recomputed here.
    val wide = LocalConfiguration.current.screenWidthDp >= 720
    // Radio always gets its own placeholder; other sections get the long or short text by width.
    val placeholderId = if (section == Section.RADIO) R.string.search_radio else if (wide) R.string.search else R.string.search_short
    val focusManager = LocalFocusManager.current
    TextField(query, onValueChange,
        // An up/down press moves focus to the neighbouring control instead of
        // getting lost in the editor.
        modifier = modifier.onPreviewKeyEvent {
            // Key-up events pass through unhandled, so only key-down presses move focus.
            if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            when (it.key) {
                // moveFocus returns false when there is no neighbour that way, and the editor then
                // keeps the event.
                Key.DirectionDown -> focusManager.moveFocus(FocusDirection.Down)
                Key.DirectionUp -> focusManager.moveFocus(FocusDirection.Up)
                else -> false
            }
        },
        singleLine = true,
        leadingIcon = { Text("⌕", color = muted) },
        textStyle = MaterialTheme.typography.bodyLarge,
        placeholder = { Text(stringResource(placeholderId), color = muted) },
        // No fill: only the indicator line shows focus.
        colors = TextFieldDefaults.colors(focusedTextColor = ink, unfocusedTextColor = ink, focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, cursorColor = ink, focusedIndicatorColor = focusInk, unfocusedIndicatorColor = line),
    )
}

/** Full-screen country picker; opens scrolled to and focused on the current
 * country, with the fallback country last. */
@Composable
private fun CountrySheet(
    countries: List<Country>,
    selected: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Also a remember key, so a locale change re-sorts the list.
    val other = stringResource(R.string.country_other)
    // Translated labels, the fallback-country row pinned to the tail — recomputed
    // only when the country list or the fallback label changes.
    val sorted =
        remember(countries, other) {
            // Each country is paired with its display name once. Then the sort key, the test
            // against the fallback code, puts false before true, and the name sorts within each
            // group: Brazil, the fallback and Austria sort as Austria, Brazil, then the fallback.
            countries
                .map { it to countryName(it.code, it.name, other) }
                .sortedWith(compareBy({ it.first.code == UNLISTED_COUNTRY }, { it.second }))
        }
    // A selected code missing from the list gives -1, which is clamped so the top row is scrolled
    // to and focused.
    val current = sorted.indexOfFirst { it.first.code == selected }.coerceAtLeast(0)
    val listState = rememberLazyListState()
    val firstPick = remember { FocusRequester() }
    // Keyed on Unit, so it runs once each time the sheet is opened.
    LaunchedEffect(Unit) {
        listState.scrollToItem(current)
        delay(FOCUS_DELAY_MS)
        // Focus the current country, not the top of the list.
        runCatching { firstPick.requestFocus() }
    }
    // onDismiss only closes the sheet; the country changes only through onPick.
    FullScreenSheet(stringResource(R.string.country), onDismiss) {
        LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 24.dp)) {
            // Rows are keyed by country code, so every code must appear only once in countries.
            itemsIndexed(sorted, key = { _, entry -> entry.first.code }) { index, (country, name) ->
                Pressable(
                    onClick = { onPick(country.code) },
                    modifier =
                        if (index == current) {
                            // Only the row at the current index carries the requester that the
                            // effect focuses.
                            Modifier.focusRequester(firstPick)
                        } else {
                            Modifier
                        },
                ) { focused ->
                    Text(
                        text = "${country.flag}  $name",
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 10.dp)
                                .underline(if (focused) focusInk else Color.Transparent),
                        fontWeight = if (country.code == selected) FontWeight.Bold else null,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }
}
