package com.telnelix.tv.ui

import androidx.compose.runtime.DisposableEffectResult

/** Passes null to [onPicture] when [SpotlightPage] disposes its effect. */
class SpotlightPageDisposer<T>(
    private val onPicture: (T?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Passing null on dispose leaves no picture set once the effect is gone.
        onPicture(null)
    }
}
