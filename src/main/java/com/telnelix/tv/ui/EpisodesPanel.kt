/*
 * Shows an episode browser on top of the film screen. EpisodesLayer reads and writes the shared
 * flag film.isEpisodesOpen through four controls: the entry capsule, the full-screen scrim, the
 * back handler and the panel's play callback. EpisodesPanel keeps its own selectedSeason state,
 * which drives the season tabs and the rows listed below them. SeasonChip, SeasonPageRow and
 * EpisodeRow are drawn through Pressable, and one FocusRequester gives the starting focus to at
 * most one of them. That focus is requested one frame after the panel first composes.
 */
package com.telnelix.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.Episode
import com.telnelix.tv.data.SeasonPage
import com.telnelix.tv.domain.allSeasonsOf
import com.telnelix.tv.domain.currentEpisode
import com.telnelix.tv.domain.episodeLabel
import com.telnelix.tv.domain.episodesOfSeason
import com.telnelix.tv.domain.hasSeasons
import com.telnelix.tv.domain.seasonOfPage
import com.telnelix.tv.domain.seasonPageChannel
import com.telnelix.tv.domain.seriesNameOf

/**
 * Panel listing the seasons and episodes of [title]. Choosing a row calls
 * [onPlay] with that episode, or with the season page's channel.
 */
@Composable
fun EpisodesPanel(
    title: Channel,
    modifier: Modifier = Modifier,
    onPlay: (Channel) -> Unit,
) {
    // Every season to list, as tabs.
    val availableSeasons = remember(title.episodes, title.seasonPages) { allSeasonsOf(title) }
    // The episode being played, or null. It sets the default season, the starting scroll position,
    // the playing highlight and which row gets the starting focus.
    val current = currentEpisode(title)
    // Season-page links of the title, used when a season has no episodes.
    val seasonPages = title.seasonPages
    // The season of the loaded season page, if any.
    val currentSeason = seasonOfPage(title)
    // The season currently browsed in the tab bar. Defaults to the playing
    // episode's season, then the page's season, then the first available one.
    var selectedSeason by remember(title.id) {
        // Keyed on title.id, so a new title resets the choice, while recompositions of the same
        // title keep the user's tab. For example, with no current episode, no page season and
        // seasons [0, 2], the tab starts on 0. With no seasons at all it falls back to 1.
        mutableIntStateOf(current?.season ?: currentSeason ?: availableSeasons.firstOrNull() ?: 1)
    }
    // Episodes for the season being browsed. When there are none, the list
    // below shows the season-page row for that season instead.
    val seasonEpisodes = remember(title.episodes, selectedSeason) {
        // Recomputed only when the episode list or the browsed season changes, so switching tabs
        // refilters but other recompositions reuse the list.
        episodesOfSeason(title.episodes, selectedSeason)
    }
    // Looked up only for a season with no episodes. If no page matches that season either, the
    // list below stays empty.
    val seasonPage: SeasonPage? = if (seasonEpisodes.isEmpty()) {
        seasonPages.firstOrNull { it.season == selectedSeason }
    } else null

    // On a wide screen (>=600dp) the panel has a fixed width; otherwise it
    // takes the full width.
    val wide = LocalConfiguration.current.screenWidthDp >= 600
    // One requester is shared by the whole panel. It is handed to the selected chip when there are
    // several seasons, and otherwise to the season-page row or to the current (else first) episode
    // row. No element receives it when the selected season matches none of these.
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Waiting one frame lets the elements lay out and attach the requester first. requestFocus
        // throws when no element holds the requester, and runCatching drops that case.
        withFrameMillis { }
        runCatching { focusRequester.requestFocus() }
    }
    // The list starts scrolled to the current episode.
    val initialEpisodeIndex = seasonEpisodes.indexOfFirst { it == current }
    // indexOfFirst gives -1 when the current episode is not in the browsed season, and
    // coerceAtLeast(0) turns that into the top of the list. The initial index is only read when
    // the state is first created, so switching tabs later does not scroll again.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = initialEpisodeIndex.coerceAtLeast(0),
    )

    // Order matters here. The gradient and the tap-swallowing handler come before the insets and
    // padding, so both cover the full panel area, including the inset edges. The gradient fades
    // from transparent at the start edge to the scrim over its first third.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .let { if (wide) it.width(EPISODES_WIDTH) else it.fillMaxWidth() }
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Color.Transparent,
                        EPISODES_SCRIM,
                        EPISODES_SCRIM,
                    ),
                ),
            )
            .pointerInput(Unit) {
                // Tapping an empty part of the panel must not fall through to
                // what lies behind it.
                detectTapGestures(onTap = {})
            }
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(
                start = if (wide) EPISODES_START else 20.dp,
                top = 20.dp,
                end = 24.dp,
                bottom = 20.dp,
            ),
    ) {
        // The series name sits above the heading in a dimmed colour, kept to one line.
        Text(
            text = seriesNameOf(title),
            color = Color.White.copy(alpha = 0.70f),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = stringResource(R.string.episodes_title),
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Black,
        )

        Spacer(Modifier.height(12.dp))

        // Season tabs, shown only when there is more than one season.
        // Tapping a chip changes `selectedSeason` and the list below follows.
        if (availableSeasons.size > 1) {
            // The tabs scroll sideways so that many seasons never wrap or squeeze the chips.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                availableSeasons.forEach { season ->
                    // Season 0 holds the specials and gets its own label.
                    val label = if (season == 0) stringResource(R.string.episode_specials)
                        else stringResource(R.string.episode_season, season)
                    // Only the selected chip gets the requester, so the starting focus lands on
                    // the browsed season's tab.
                    SeasonChip(
                        label = label,
                        selected = season == selectedSeason,
                        requester = if (season == selectedSeason) focusRequester else null,
                        onClick = { selectedSeason = season },
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
        }

        // Keys must be unique within the list; LazyColumn throws on duplicates. Episode keys are
        // "season:number", which clashes if two episodes share both values. The page row's "page:"
        // prefix cannot collide with them.
        LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Season-page row, only when the selected season has no episodes.
            if (seasonPage != null) {
                item(key = "page:${seasonPage.season}") {
                    // The row counts as playing when its season equals the season of the loaded
                    // page. It takes the starting focus only when there are no season tabs to hold
                    // it.
                    SeasonPageRow(
                        season = seasonPage.season,
                        isPlaying = seasonPage.season == currentSeason,
                        requester = if (availableSeasons.size > 1) null else focusRequester,
                        onClick = {
                            onPlay(seasonPageChannel(title, seasonPage))
                        },
                    )
                }
            }
            // Episode rows for the selected season.
            items(
                seasonEpisodes,
                key = { "${it.season}:${it.number}" },
            ) { ep ->
                EpisodeRow(
                    episode = ep,
                    isPlaying = ep == current,
                    requester = if (availableSeasons.size <= 1 &&
                        ep == (current ?: seasonEpisodes.firstOrNull())
                    ) focusRequester else null,
                    onClick = EpisodeRowAction(onPlay, title, ep),
                )
            }
        }
    }
}

/**
 * Draws one season tab as a pill. Selected or focused tabs turn yellow with black text, and the
 * rest stay a faint white with white text. Focus scales the chip by EPISODE_CHIP_SCALE through
 * Pressable.
 */
@Composable
private fun SeasonChip(
    label: String,
    selected: Boolean,
    requester: FocusRequester?,
    onClick: () -> Unit,
) {
    Pressable(
        onClick = onClick,
        requester = requester,
        focusScale = EPISODE_CHIP_SCALE,
    ) { focused ->
        Text(
            text = label,
            color = if (selected || focused) Color.Black else Color.White,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            modifier = Modifier
                .background(
                    if (selected || focused) yellow else Color.White.copy(alpha = 0.14f),
                    RoundedCornerShape(50),
                )
                .padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
}

/**
 * Draws the row that stands in for a season with no episodes. It shows an open-season line, yellow
 * when playing or focused, above a dimmed second line. Focus adds a light rounded highlight and
 * scales the row by EPISODE_ROW_SCALE.
 */
@Composable
internal fun SeasonPageRow(
    season: Int,
    isPlaying: Boolean,
    requester: FocusRequester?,
    onClick: () -> Unit,
) {
    Pressable(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        requester = requester,
        focusScale = EPISODE_ROW_SCALE,
    ) { focused ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (focused) Color.White.copy(alpha = 0.16f) else Color.Transparent,
                    RoundedCornerShape(10.dp),
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            Text(
                text = stringResource(R.string.episode_season_open, season),
                color = if (isPlaying || focused) yellow else Color.White,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = stringResource(R.string.episode_season_reading),
                color = Color.White.copy(alpha = 0.70f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Draws one episode as a row: a fixed-width "E<number>" column, then the title, then a play marker
 * when the episode is playing. Playing or focused rows turn their number and title yellow.
 */
@Composable
internal fun EpisodeRow(
    episode: Episode,
    isPlaying: Boolean,
    requester: FocusRequester?,
    onClick: () -> Unit,
) {
    Pressable(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        requester = requester,
        focusScale = EPISODE_ROW_SCALE,
    ) { focused ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (focused) Color.White.copy(alpha = 0.16f) else Color.Transparent,
                    RoundedCornerShape(10.dp),
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed width keeps every title starting at the same x position, whatever the
            // number of digits.
            Text(
                text = "E${episode.number}",
                color = if (isPlaying || focused) yellow else Color.White,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Black,
                modifier = Modifier.width(EPISODE_NUMBER_WIDTH),
            )
            // A null or blank title falls back to the numbered untitled string. The weight lets
            // the title take the space left after the number and the marker, wrapping to two lines
            // before it ellipsizes.
            Text(
                text = episode.title?.takeIf { it.isNotBlank() }
                    ?: stringResource(R.string.episode_untitled, episode.number),
                color = if (isPlaying || focused) yellow else Color.White,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (isPlaying) FontWeight.Bold else FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Only the playing row gets the marker; its title is also bold instead of medium.
            if (isPlaying) {
                Text(
                    text = "▶",
                    color = yellow,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * Panel width used on screens at least 600dp wide. Narrower screens use the full width.
 */
private val EPISODES_WIDTH = 420.dp
/**
 * Wide-screen start padding. It leaves room for the transparent part of the gradient before the
 * text begins.
 */
private val EPISODES_START = 56.dp
private val EPISODE_NUMBER_WIDTH = 44.dp
/**
 * Focus growth for season-page and episode rows. It is kept small because rows span the full panel
 * width.
 */
private const val EPISODE_ROW_SCALE = 1.02f
/**
 * Chips grow more on focus than rows do, since they are short.
 */
private const val EPISODE_CHIP_SCALE = 1.06f

/**
 * Used for the two solid stops of the panel's horizontal gradient.
 */
private val EPISODES_SCRIM = Color(0xF20A0A0B)

/**
 * Episodes layer of the film screen: an entry capsule, a closing scrim and
 * the sliding [EpisodesPanel].
 */
@Composable
fun BoxScope.EpisodesLayer(
    film: PageFilm,
    title: Channel,
) {
    // Titles without seasons render nothing here and register no effect or back handler.
    if (!hasSeasons(title)) return

    // Close the panel when the title changes or the layer leaves composition.
    DisposableEffect(title.id) {
        // Disposal runs when title.id changes or the layer leaves composition, so a new title
        // never opens with the panel already showing.
        onDispose { film.isEpisodesOpen = false }
    }
    // Enabled only while the panel is open, so a back press with the panel closed goes to other
    // handlers.
    BackHandler(enabled = film.isEpisodesOpen) { film.isEpisodesOpen = false }

    // Episodes entry at the top end.
    if (!film.isEpisodesOpen) {
        // Label = where in the series we are, followed by the feature name.
        val label = (
            currentEpisode(title)?.let { "${episodeLabel(it)} · " }
                ?: seasonOfPage(title)?.let { "S$it · " }
                ?: ""
            ) + stringResource(R.string.film_episodes)
        // An example label is the current episode's label, then " · ", then the feature name. With
        // no current episode but a page for season 3, the label starts with "S3 · ". The first
        // padding is an outer margin outside the pill. The clickable area matches the pill, and
        // the last padding is the inner spacing.
        Text(
            text = label,
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(16.dp)
                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(50))
                .clickable { film.isEpisodesOpen = true }
                .padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }

    // Scrim — tapping outside the panel closes it.
    if (film.isEpisodesOpen) {
        // The scrim fills the layer and comes before the panel, so the panel draws above it. Taps
        // on the panel are swallowed by the panel's own handler, and only taps elsewhere close it.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) { detectTapGestures(onTap = { film.isEpisodesOpen = false }) },
        )
    }

    // The lambdas return the full width, so the panel slides in from and out to the end edge while
    // fading.
    AnimatedVisibility(
        visible = film.isEpisodesOpen,
        modifier = Modifier.align(Alignment.CenterEnd),
        enter = slideInHorizontally { it } + fadeIn(),
        exit = slideOutHorizontally { it } + fadeOut(),
    ) {
        // On a pick, the panel is closed first, and then the chosen channel is passed to the
        // player read from LocalNextTitle.
        val playNext = LocalNextTitle.current
        EpisodesPanel(
            title = title,
            onPlay = { episode ->
                film.isEpisodesOpen = false
                playNext.play(episode)
            },
        )
    }
}
