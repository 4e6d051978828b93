package com.telnelix.tv.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.telnelix.tv.data.RadioStation

/**
 * Station artwork centred in the given modifier, sized to 80% of its width.
 */
@Composable
internal fun StationPicture(station: RadioStation, modifier: Modifier) {
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        // maxWidth comes from the incoming constraints, so the artwork follows the modifier's
        // width; a 300dp box gives 240dp.
        StationArtwork(
            station.id,
            station.favicon,
            station.name,
            maxWidth * STATION_ART_SHARE,
        )
    }
}
