/*
 * Draws the lazy-list entry at an index as a FilterTab for that provider name; its click handler
 * is a NavByName built from the name and the shared nav and query states.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class FilterTabItem(
    private val items: List<Any?>, private val nav: MutableState<MovieNav>, private val query: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Items must be Strings; any other value makes this cast throw.
        val provider = items[index] as String
        FilterTab(
            provider, null, false, onClick = remember(provider) {
                NavByName(provider, nav, query)
            })

    }
}
