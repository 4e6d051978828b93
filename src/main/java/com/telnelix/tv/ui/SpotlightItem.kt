/*
 * Builds the spotlight panel for one channel. It makes a tag line from the country, genre and
 * server count and works out the favorite state. It binds the play and favorite callbacks to that
 * channel and uses the channel logo as the panel art.
 */
package com.telnelix.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R
import com.telnelix.tv.data.Channel

internal class SpotlightItem(
    private val watch: String,
    private val favoriteSet: Set<String>,
    private val onPlay: (Channel) -> Unit,
    private val onFavorite: (Channel) -> Unit,
    private val isTv: Boolean,
    private val state: TvUiState,
) : @Composable ((Channel, Modifier) -> Unit) {
    @Composable
    override operator fun invoke(channel: Channel, modifier: Modifier) {
        // Genre comes from the first category only. It is null when there are no categories or
        // when categoryLabel gives null for that one.
        val genre = channel.categories.firstOrNull()?.let { categoryLabel(it) }?.let { stringResource(it) }
        // A server count appears only with at least two streams. For example, three streams give a
        // plural label formatted with 3, and one stream gives none.
        val servers = channel.streams.size.takeIf { it > 1 }
            ?.let {
                pluralStringResource(R.plurals.server_count, it, it)
            }
        // Empty countries and missing parts are dropped, so the separator sits only between
        // present tags. If all are missing, the result is an empty string.
        val tags = listOfNotNull(channel.country.takeIf { it.isNotEmpty() }, genre, servers)
            .joinToString("  ·  ")
        val isFav = channel.id in favoriteSet
        // Adult channels cannot be favorited, whatever favoriteSet holds.
        val canFav = !channel.adult
        SpotlightPanel(
            name = channel.name,
            tags = tags,
            desc = null,
            playLabel = watch,
            isFavorite = isFav,
            canFavorite = canFav,
            onPlay = { onPlay(channel) },
            onFavorite = { onFavorite(channel) },
            modifier = modifier,
            isTv = isTv,
        ) { art ->
            ChannelLogo(channel, art, scale = PANEL_LOGO_SCALE, adultToken = state.adultToken)
        }
    }
}
