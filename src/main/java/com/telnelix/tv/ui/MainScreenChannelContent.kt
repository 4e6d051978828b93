/*
 * Turns the main screen's state into a composable lambda that draws the content for the selected
 * section. A caller passes in the section, the UI states, the view models and the dialog flags,
 * and gets back a lambda that ignores its Channel argument. The Movies section is drawn alone,
 * with its own edge values. Every other section shares one padded column: a top row, tabs with
 * search, a tagline and then the section body. Dialogs are only opened here, by setting shared
 * MutableState flags to true, so the caller must own and observe those flags.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.telnelix.tv.R
import com.telnelix.tv.data.AccountOverview
import com.telnelix.tv.data.Channel
import com.telnelix.tv.playback.RadioPlayback

/**
 * A single shared instance is enough because the factory class declares no fields.
 */
val channelContentFor = ChannelContentFactory()

/**
 * Builds the main screen's per-channel content: the Movies section on its own, or the
 * header, section tabs, tagline and the active section for every other tab.
 */
class ChannelContentFactory {
    // Each call builds a new lambda that captures these arguments, so the caller must call it
    // again with fresh state before changes appear on screen.
    operator fun invoke(
        section: Section, movies: MoviesUiState, moviesScroll: ScrollState,
        isTv: Boolean, tv: TvUiState, bottomPadding: Dp,
        onSection: (Section) -> Unit, moviesVm: MoviesViewModel, tvVm: TvViewModel,
        overview: AccountOverview, onToggleTheme: () -> Unit, startTour: () -> Unit,
        isWide: Boolean, hasSearch: Boolean, query: String, onQuery: (String) -> Unit,
        gridState: LazyGridState, hasAdult: Boolean, radio: RadioUiState,
        playback: RadioPlayback, radioVm: RadioViewModel,
        isPickingCountry: MutableState<Boolean>, isAccountOpen: MutableState<Boolean>,
        isMagicOpen: MutableState<Boolean>, isAskingPin: MutableState<Boolean>,
    ): @Composable (Channel?) -> Unit = { _ ->
        if (section == Section.MOVIES) {
            // Keying remember on both view models keeps one MoviesActions across recompositions
            // and rebuilds it only when either view model changes; playing a title goes through
            // tvVm, not moviesVm.
            val actions = remember(moviesVm, tvVm) {
                // The add-by-link entry adapts a three-argument callback into moviesVm.addByLink,
                // so done runs only when that call fires its trailing lambda.
                MoviesActions(
                    { title, row -> tvVm.play(title, row) },
                    moviesVm::retry,
                    { link, kind, done -> moviesVm.addByLink(link, kind) { done() } },
                    moviesVm::clearAddError,
                    moviesVm::remove,
                )
            }
            // The edge values match the padding of the column used for the other sections: 56 by
            // 28 dp on TV and 18 by 12 dp otherwise.
            MoviesSection(
                movies = movies, scrollState = moviesScroll, isTv = isTv,
                focusChannelId = tv.focusChannelId,
                bottomPadding = bottomPadding,
                edgeH = if (isTv) 56.dp else 18.dp,
                edgeV = if (isTv) 28.dp else 12.dp,
                onOpenChannels = { onSection(Section.TV) },
                actions = actions,
            )
        } else {
            // The safe-drawing inset is applied before the fixed padding, so the fixed padding is
            // added on top of any system bar or cutout inset.
            Column(
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(
                        horizontal = if (isTv) 56.dp else 18.dp,
                        vertical = if (isTv) 28.dp else 12.dp,
                    )
            ) {
                // The country picker and account lambdas only set their flags to true; closing
                // those dialogs is left to whoever reads the flags.
                TopRow(
                    tv,
                    overview.account.email,
                    { isPickingCountry.value = true },
                    onToggleTheme,
                    { isAccountOpen.value = true },
                    startTour,
                )
                Spacer(Modifier.height(if (isTv) 22.dp else 14.dp))
                val isTvSection = section == Section.TV
                // Narrow layouts outside the TV tab stack the tabs above a full-width search field.
                if (!isWide && !isTvSection) {
                    SectionTabs(section, onSection)
                    if (hasSearch) {
                        SearchField(query, section, onQuery, Modifier.fillMaxWidth())
                    }
                } else {
                    // This branch runs on wide layouts and also on the TV tab at any width. A
                    // narrow phone on the TV tab therefore still gets one row, with the magic
                    // search button and no text field.
                    Row(verticalAlignment = Alignment.Bottom) {
                        SectionTabs(section, onSection, Modifier.weight(1f))
                        if (isTvSection) {
                            // The second lambda clears the search by sending an empty query.
                            MagicSearchButton(query, { isMagicOpen.value = true }, { onQuery("") })
                        } else if (hasSearch) {
                            SearchField(query, section, onQuery, Modifier.width(380.dp))
                        }
                    }
                }
                // The tagline is cut to one line with an ellipsis, and the when must name every
                // Section value because its result is passed as an argument.
                Text(
                    text = stringResource(
                        when (section) {
                            Section.TV -> R.string.tagline
                            Section.MOVIES -> R.string.tagline_movies
                            Section.RADIO -> R.string.tagline_radio
                            Section.YOUTUBE -> R.string.tagline_youtube
                        }
                    ),
                    modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
                    color = muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
                when (section) {
                    // The PIN flag is set when the TV section asks for it; checking the PIN itself
                    // is not handled here.
                    Section.TV -> TvSection(
                        tv,
                        gridState,
                        isTv,
                        hasAdult,
                        bottomPadding,
                        tvVm::selectCategory,
                        { isAskingPin.value = true },
                        tvVm::play,
                        tvVm::toggleFavorite,
                        tvVm::start,
                        tvVm::ask,
                        tvVm::addToGrid,
                    )
                    // Movies return early through the branch above, so this empty branch never
                    // draws anything.
                    Section.MOVIES -> {}
                    Section.RADIO -> RadioSection(
                        radio,
                        playback,
                        isTv,
                        bottomPadding,
                        radioVm::selectGenre,
                        radioVm::play,
                        radioVm::toggleFavorite,
                        radioVm::retry,
                    )
                    Section.YOUTUBE -> YouTubeSection(isTv)
                }
            }
        }
    }
}
