/*
 * Forwards only the Int half of each Boolean-and-Int pair to the wrapped collector.
 */
package com.telnelix.tv.ui

import kotlinx.coroutines.flow.FlowCollector

class SpotlightShelfMapCollector<T>(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) = collector.emit(value.second)
}
