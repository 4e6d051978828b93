package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.telnelix.tv.data.Channel

/** Maps a grid index to the span of the channel at that index. */
class TvGridSpan(private val span: (LazyGridItemSpanScope, Channel) -> GridItemSpan, private val items: List<Channel>) :
    Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The span scope is passed on unchanged; an index outside items makes the lookup throw.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int) = span(scope, items[i])
}
