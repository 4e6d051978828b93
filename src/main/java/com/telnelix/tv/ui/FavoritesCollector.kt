package com.telnelix.tv.ui

import com.telnelix.tv.data.Favorites
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Mirror the synced favorite ids into state, then fetch any channels not yet known.
private class FavoritesCollector(private val vm: TvViewModel) :
  FlowCollector<Favorites> {
  override suspend fun emit(value: Favorites) {
    // State is updated first so that fetchMissingFavorites sees the new ids.
    vm._state.update { it.copy(favoriteIds = value.channels) }
    vm.fetchMissingFavorites()
  }
}
