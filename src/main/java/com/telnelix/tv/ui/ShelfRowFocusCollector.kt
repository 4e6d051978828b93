package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel
import kotlinx.coroutines.flow.FlowCollector

/** Passes the channel at each emitted focus index of [shown] to [onFocus]; indices outside the
 *  list are ignored. */
internal class ShelfRowFocusCollector(
    private val shown: List<Channel>,
    private val onFocus: (Channel) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // An index outside shown, such as -1 or one past the end, produces no callback instead of
        // throwing.
        shown.getOrNull(value)?.let(onFocus)
    }
}
