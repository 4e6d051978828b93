/*
 * Binds one channel to a favorite callback, giving a no-argument action that calls onFavorite with
 * it.
 */
package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel

private class FavoriteChannelAction(
    private val onFavorite: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override operator fun invoke(): Unit = onFavorite(channel)
}
