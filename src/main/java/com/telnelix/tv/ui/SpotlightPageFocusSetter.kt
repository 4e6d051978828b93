package com.telnelix.tv.ui

import androidx.compose.runtime.MutableState

/** Sets the focused item of [SpotlightPage]. */
internal class SpotlightPageFocusSetter<T: Any>(
    private val focused: MutableState<T?>,
) : (T) -> Unit {
    override fun invoke(key: T) {
        // The last write wins, and readers of focused see the new key.
        focused.value = key
    }
}
