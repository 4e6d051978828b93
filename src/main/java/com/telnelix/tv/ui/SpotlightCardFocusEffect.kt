package com.telnelix.tv.ui

import kotlinx.coroutines.CoroutineScope

/** Effect of [SpotlightCard] that reports focus through [onFocused]. */
internal class SpotlightCardFocusEffect(
    private val onFocused: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Calls onFocused once per invocation, without suspending.
        onFocused()
    }
}
