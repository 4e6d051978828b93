/*
 * Forwards to the wrapped collector only pairs whose Boolean is true, dropping the rest.
 */
package com.telnelix.tv.ui

import kotlinx.coroutines.flow.FlowCollector

class SpotlightShelfFilterCollector<T>(
    private val collector: FlowCollector<Pair<Boolean, Int>>,
) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        if (value.first) collector.emit(value)
    }
}
