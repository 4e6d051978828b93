/*
 * Maps upstream Boolean-and-Int pairs to their Ints; each collect wraps the downstream collector
 * to drop the Booleans.
 */
package com.telnelix.tv.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpotlightShelfMapFlow(
    private val upstream: Flow<Pair<Boolean, Int>>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(SpotlightShelfMapCollector<Pair<Boolean, Int>>(collector))
    }
}
