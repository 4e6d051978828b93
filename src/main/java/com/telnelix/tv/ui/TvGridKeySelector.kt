package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel

/** Maps a grid index to the key of the channel at that index. */
class TvGridKeySelector(private val key: (Channel) -> Any?, private val items: List<Channel>) : Function1<Int, Any?> {
    /**
     * The index must come from this same list, or the lookup throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
