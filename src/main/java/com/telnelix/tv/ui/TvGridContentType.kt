package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel

/** Maps a grid index to the content type of the channel at that index. */
class TvGridContentType(private val contentType: (Channel) -> Any?, private val items: List<Channel>) :
    Function1<Int, Any?> {
    /**
     * The index must come from this same list, or the lookup throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
