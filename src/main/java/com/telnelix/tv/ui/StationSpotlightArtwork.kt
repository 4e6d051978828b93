/*
 * Draws a station's artwork inside a BoxWithConstraints, passing its id, favicon and name to
 * StationArtwork.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable

import com.telnelix.tv.data.RadioStation

import kotlin.comparisons.minOf

private class StationSpotlightArtwork(
    private val station: RadioStation,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        StationArtwork(
            stationId = station.id,
            favicon = station.favicon,
            name = station.name,
            size = minOf(scope.maxWidth, scope.maxHeight),
        )
    }
}
