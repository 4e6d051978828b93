/*
 * Turns a flow of (flag, index) pairs into a flow of their indices.
 */
package com.telnelix.tv.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** [upstream] mapped through [ShelfRowMapCollector]. */
internal class ShelfRowMapFlow(
    private val upstream: Flow<Pair<Boolean, Int>>,
) : Flow<Int> {
    /**
     * Each collect wraps the caller's collector in a new ShelfRowMapCollector, which drops the
     * flag.
     */
    override suspend fun collect(collector: FlowCollector<Int>) =
        upstream.collect(ShelfRowMapCollector(collector))
}
