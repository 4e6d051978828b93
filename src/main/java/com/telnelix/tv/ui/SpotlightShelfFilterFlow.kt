/*
 * Filters upstream Boolean-and-Int pairs per collection by wrapping the downstream collector,
 * passing only pairs whose Boolean is true.
 */
package com.telnelix.tv.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpotlightShelfFilterFlow(
    private val upstream: Flow<Pair<Boolean, Int>>,
) : Flow<Pair<Boolean, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<Boolean, Int>>) {
        upstream.collect(SpotlightShelfFilterCollector<Pair<Boolean, Int>>(collector))
    }
}
