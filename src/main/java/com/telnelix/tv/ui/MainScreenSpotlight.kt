package com.telnelix.tv.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.telnelix.tv.data.AccountOverview
import com.telnelix.tv.data.Channel
import com.telnelix.tv.playback.RadioPlayback
import kotlin.jvm.functions.Function3

/**
 * Slot content for a BoxScope that captures all screen state and hands it on to
 * MainScreenSpotlightContent.
 */
private class MainScreenSpotlight(
  private val movies: MoviesUiState,
  private val section: Section,
  private val moviesScroll: ScrollState,
  private val isTv: Boolean,
  private val tv: TvUiState,
  private val bottomPadding: Float,
  private val onSection: (Section) -> Unit,
  private val moviesVm: MoviesViewModel,
  private val tvVm: TvViewModel,
  private val overview: AccountOverview?,
  private val onToggleTheme: () -> Unit,
  private val startTour: () -> Unit,
  private val isWide: Boolean,
  private val hasSearch: Boolean,
  private val query: String,
  private val onQuery: (String) -> Unit,
  private val gridState: LazyGridState,
  private val hasAdult: Boolean,
  private val radio: RadioUiState,
  private val playback: RadioPlayback,
  private val radioVm: RadioViewModel,
  private val isPickingCountryState: MutableState<Boolean>,
  private val isAccountOpenState: MutableState<Boolean>,
  private val isMagicOpenState: MutableState<Boolean>,
  private val isAskingPinState: MutableState<Boolean>,
) : Function3<BoxScope, Composer, Int, Unit>  {
  override fun invoke(p0: BoxScope, p1: Composer, p2: Int) {
   // When the changed flags allow it and the composer is skipping, the group's previous output is
   // kept as is.
   if ((p2 and 17) == 16 && p1.skipping) {
    p1.skipToGroupEnd()
    return
   }
   // Start and end events sit behind the same check so that trace events stay paired.
   if (isTraceInProgress()) {
    traceEventStart(-2002828472, p2, -1, "com.telnelix.tv.ui.MainScreen.<anonymous>.<anonymous>.<anonymous> (MainScreen.kt:161)")
   }
   // The backdrop shows movies.view.hero. onMovies is true only in the MOVIES section. The inner
   // lambda is remembered under a fixed key, so its identity persists across recompositions.
   MoviesBackdropFrame(backdropItem = movies.view.hero, onMovies = section == Section.MOVIES, content = rememberComposableLambda(-266904228, true, MainScreenSpotlightContent(
    section,
    movies,
    moviesScroll,
    isTv,
    tv,
    bottomPadding,
    onSection,
    moviesVm,
    tvVm,
    overview,
    onToggleTheme,
    startTour,
    isWide,
    hasSearch,
    query,
    onQuery,
    gridState,
    hasAdult,
    radio,
    playback,
    radioVm,
    isPickingCountryState,
    isAccountOpenState,
    isMagicOpenState,
    isAskingPinState), p1, 54), composer = p1, changed = Channel.`$stable` or 0x180)
   if (isTraceInProgress()) {
    traceEventEnd()
   }
  }
}
