/*
 * Immutable radio screen state whose getters derive favorite ids and the displayed list from
 * stored fields on each access.
 */
package com.telnelix.tv.ui

import com.telnelix.tv.data.RadioStation
import com.telnelix.tv.domain.nameMatches

data class RadioUiState(
    val isLoading: Boolean = false,
    val hasFailed: Boolean = false,
    val country: String = "",
    val genre: String = "all",
    val query: String = "",
    val stations: List<RadioStation> = emptyList(),
    val favorites: List<RadioStation> = emptyList(),
) {
    val favoriteIds: Set<String> get() = favorites.map { it.id }.toSet()
    /**
     * Genre "fav" shows favorites filtered by query through nameMatches; any other genre returns
     * stations as stored, without applying the query.
     */
    val visible: List<RadioStation>
        get() = if (genre == "fav") favorites.filter { nameMatches(it.name, query) }
        else stations
}
