package com.telnelix.tv.ui

import kotlinx.coroutines.flow.FlowCollector

/** Forwards only the pairs whose first component is `true`. */
internal class ShelfRowFilterCollector(
    private val collector: FlowCollector<Pair<Boolean, Int>>,
) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        // Pairs flagged false are dropped and never reach the downstream collector.
        if (value.first) collector.emit(value)
    }
}
