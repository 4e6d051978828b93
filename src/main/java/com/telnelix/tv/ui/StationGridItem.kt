/*
 * Renders the station at an index as a StationRow. It binds the shared playback and favourite-id
 * set to the row and wraps the station-taking callbacks into click handlers that take no
 * arguments.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.telnelix.tv.data.RadioStation
import com.telnelix.tv.playback.RadioPlayback

class StationGridItem(
    private val items: List<RadioStation>,
    private val playback: RadioPlayback,
    private val favoriteIds: Set<String>,
    private val onPlay: (RadioStation) -> Unit,
    private val onFavorite: (RadioStation) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Throws if index is outside items, so the grid's item count must match items.size.
        val station = items[index]
        // A row is current only when its id equals the playing station's id. With no station in
        // playback, the left side is null and no row matches.
        StationRow(
            station = station,
            isCurrent = playback.station?.id == station.id,
            playback = playback,
            isFavorite = station.id in favoriteIds,
            onPlay = { onPlay(station) },
            onFavorite = { onFavorite(station) },
        )
    }
}
