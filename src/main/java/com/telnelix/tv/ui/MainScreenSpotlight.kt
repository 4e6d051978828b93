/*
 * Holds every piece of main-screen state as fields. When it is invoked as a composable lambda over
 * a BoxScope, it draws the movies backdrop frame around the channel content that channelContentFor
 * builds. The four MutableState fields are the same objects the creator holds, so a write from
 * either side reaches the other.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telnelix.tv.data.AccountOverview
import com.telnelix.tv.playback.RadioPlayback
import androidx.compose.ui.unit.dp

/**
 * Fields are fixed at construction and invoke reads only these fields, so a change in any captured
 * value needs a new instance.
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
) : @Composable (BoxScope) -> Unit {
  /**
   * If overview is null, the elvis return leaves invoke before channelContentFor and
   * MoviesBackdropFrame run, so nothing is drawn. bottomPadding is a plain Float that becomes Dp
   * only at this call; for example, 24f becomes 24.dp.
   */
  @Composable
  override fun invoke(scope: BoxScope) {
   // The backdrop shows movies.view.hero. onMovies is true only in the MOVIES section. The inner
   // content is the shared channel content for the captured state.
   MoviesBackdropFrame(movies.view.hero, section == Section.MOVIES, channelContentFor(
    section,
    movies,
    moviesScroll,
    isTv,
    tv,
    bottomPadding.dp,
    onSection,
    moviesVm,
    tvVm,
    overview ?: return,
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
    isAskingPinState))
  }
}
