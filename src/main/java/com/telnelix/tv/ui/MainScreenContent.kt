/*
 * Composes the main screen as one full-size stack: a movie backdrop frame wrapping the section
 * content, then a mini player pinned to the bottom, then the radio tour overlay while it runs. All
 * state arrives as parameters. The MutableState flags are owned by the caller: the content builder
 * receives some of them, and this function sets isSoundOpen and clears isRadioTour. Children of
 * the Box draw in declaration order, so each later one sits above the earlier ones.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.telnelix.tv.data.AccountOverview
import com.telnelix.tv.domain.RadioSound
import com.telnelix.tv.domain.RADIO_TOUR
import com.telnelix.tv.playback.RadioPlayback

/**
 * The whole visual payload of the main screen, as one Composable.
 */
@Composable
internal fun MainScreenContent(
    section: Section,
    isTv: Boolean,
    movies: MoviesUiState,
    moviesScroll: ScrollState,
    tv: TvUiState,
    bottomPadding: Dp,
    onSection: (Section) -> Unit,
    moviesVm: MoviesViewModel,
    tvVm: TvViewModel,
    overview: AccountOverview?,
    onToggleTheme: () -> Unit,
    startTour: () -> Unit,
    isWide: Boolean,
    hasSearch: Boolean,
    query: String,
    onQuery: (String) -> Unit,
    gridState: LazyGridState,
    hasAdult: Boolean,
    radio: RadioUiState,
    playback: RadioPlayback,
    radioVm: RadioViewModel,
    isPickingCountry: MutableState<Boolean>,
    isAccountOpen: MutableState<Boolean>,
    isMagicOpen: MutableState<Boolean>,
    isAskingPin: MutableState<Boolean>,
    soundActions: SoundActions,
    soundState: State<RadioSound>,
    isSoundOpen: MutableState<Boolean>,
    isRadioTour: MutableState<Boolean>,
    tourTargets: TourTargets,
) {
    // With propagateMinConstraints off, children are measured only against the maximum size, so
    // the mini player keeps its own height. If overview is null, the elvis return leaves the whole
    // Box lambda early, so no backdrop, mini player or tour is drawn.
    Box(
        Modifier.fillMaxSize().background(screen),
        propagateMinConstraints = false
    ) {
        // The spotlight is active on the TV and Radio sections.
        MoviesBackdropFrame(movies.view.hero, section == Section.MOVIES,
            channelContentFor(
                movies = movies, section = section, moviesScroll = moviesScroll, isTv = isTv, tv = tv,
                bottomPadding = bottomPadding, onSection = onSection, moviesVm = moviesVm, tvVm = tvVm,
                overview = overview ?: return@Box, onToggleTheme = onToggleTheme, startTour = startTour, isWide = isWide,
                hasSearch = hasSearch, query = query, onQuery = onQuery, gridState = gridState,
                hasAdult = hasAdult, radio = radio, playback = playback, radioVm = radioVm,
                isPickingCountry = isPickingCountry, isAccountOpen = isAccountOpen, isMagicOpen = isMagicOpen,
                isAskingPin = isAskingPin
            )
        )

        // Mini player pinned to the bottom edge, inside the safe-drawing insets.
        // Remembered so MiniPlayer gets the same lambda instance on every recomposition and can
        // skip when nothing else changed.
        val openSound = remember { { isSoundOpen.value = true } }
        // Reading soundState.value here ties this scope's recomposition to sound changes. The
        // play, stop and sound-settings callbacks go to the radio view model or to the sound-sheet
        // flag, not to playback directly.
        MiniPlayer(
            playback = playback,
            sound = soundState.value,
            isWide = isWide,
            soundActions = soundActions,
            onSoundSettings = openSound,
            onToggle = radioVm::togglePlayback,
            onStop = radioVm::stopPlayback,
            modifier = Modifier.align(Alignment.BottomCenter).windowInsetsPadding(WindowInsets.safeDrawing)
        )

        // Radio tour overlay, shown while the tour is running.
        if (isRadioTour.value) {
            // This remember sits inside the if branch, so the lambda is dropped when the tour
            // closes and rebuilt when it shows again.
            val onTourDismiss = remember { { isRadioTour.value = false } }
            // Declared last, so it covers the backdrop and the mini player. onFinish clears the
            // flag, and the next recomposition removes the overlay.
            TourOverlay(
                steps = RADIO_TOUR,
                targets = tourTargets,
                onFinish = onTourDismiss,
                dim = .9f
            )
        }

    }
}
