/*
 * Composes a channel's logo at tile scale within the given modifier, passing the UI state's adult
 * token to ChannelLogo.
 */
package com.telnelix.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telnelix.tv.data.Channel

internal class SpotlightPicture(
    private val channel: Channel,
    private val state: TvUiState,
) : @Composable ((Modifier) -> Unit) {
    @Composable
    override operator fun invoke(modifier: Modifier) {
        ChannelLogo(channel, modifier, scale = TILE_LOGO_SCALE, adultToken = state.adultToken)
    }
}
