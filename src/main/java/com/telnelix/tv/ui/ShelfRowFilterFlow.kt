/*
 * Wraps a flow of (flag, index) pairs so that collectors receive only the pairs whose flag is
 * true.
 */
package com.telnelix.tv.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** [upstream] filtered through [ShelfRowFilterCollector]. */
internal class ShelfRowFilterFlow(
    private val upstream: Flow<Pair<Boolean, Int>>,
) : Flow<Pair<Boolean, Int>> {
    /**
     * Each collect call collects upstream again through a new filtering collector.
     */
    override suspend fun collect(collector: FlowCollector<Pair<Boolean, Int>>) =
        upstream.collect(ShelfRowFilterCollector(collector))
}
