/*
 * Renders one station as a spotlight panel, feeding it playback status, favorite membership and
 * play and favorite callbacks; the panel's artwork slot is filled with station artwork centred and
 * scaled to STATION_ART_SHARE of the slot width.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.telnelix.tv.data.RadioStation
import com.telnelix.tv.playback.RadioPlayback

@Composable
internal fun StationSpotlightItem(
    playback: RadioPlayback,
    listen: String,
    favoriteIds: Set<String>,
    onPlay: (RadioStation) -> Unit,
    onFavorite: (RadioStation) -> Unit,
    station: RadioStation,
    isTv: Boolean,
    itemModifier: Modifier = Modifier,
) {
    // Compares ids rather than objects, so a different RadioStation instance with the same id
    // still counts as playing; a null playback station means not playing.
    val playing = playback.station?.id == station.id
    SpotlightPanel(
        station.name,
        stationMeta(station),
        // Now-playing line only for the station that is currently playing
        playback.nowPlaying?.takeIf { playing }?.let { "♪ $it" } ?: "",
        listen,
        station.id in favoriteIds,
        true,
        { onPlay(station) },
        { onFavorite(station) },
        itemModifier,
        isTv,
        1f,
    ) { art ->
        BoxWithConstraints(modifier = art, contentAlignment = Alignment.Center) {
            // maxWidth comes from the art modifier's constraints, so sizing matches
            // StationPicture.
            StationArtwork(station.id, station.favicon, station.name, maxWidth * STATION_ART_SHARE)
        }
    }
}
