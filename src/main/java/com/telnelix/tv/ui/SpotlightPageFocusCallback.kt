package com.telnelix.tv.ui

import androidx.compose.runtime.MutableState

/** Marks [item] as the focused item of [SpotlightPage]. */
internal class SpotlightPageFocusCallback<T: Any>(
    private val item: T,
    private val focused: MutableState<T?>,
) : () -> Unit {
    override fun invoke() {
        // item is fixed at construction, so every call reports that item.
        focused.value = item
    }
}
