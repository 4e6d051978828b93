package com.telnelix.tv.ui

import kotlinx.coroutines.flow.FlowCollector

/** Maps each pair to its index (second component). */
internal class ShelfRowMapCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        // The Boolean is discarded, so a false flag still passes its index through.
        collector.emit(value.second)
    }
}
