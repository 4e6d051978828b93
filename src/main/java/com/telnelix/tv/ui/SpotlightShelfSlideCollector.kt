package com.telnelix.tv.ui

import kotlinx.coroutines.flow.FlowCollector

/** Reports the shown item at each index the shelf row slides to. */
internal class SpotlightShelfSlideCollector<T>(
    private val shown: List<T>,
    private val onSlid: (T) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // An index outside shown, such as -1 or one past the end, is skipped.
        shown.getOrNull(value)?.let { onSlid(it) }
    }
}
