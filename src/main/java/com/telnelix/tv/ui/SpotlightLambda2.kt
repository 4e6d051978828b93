package com.telnelix.tv.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Recomposes by calling [spotlightContent2] with the captured arguments. */
class SpotlightLambda2(
    private val title: String,
    private val subtitle: String,
    private val badge: String,
    private val contentDescription: String,
    private val selected: Boolean,
    private val focused: Boolean,
    private val onClick: () -> Unit,
    private val onFocus: (() -> Unit)?,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val scale: Float,
    private val content: (@Composable BoxScope.() -> Unit)?,
) {
    @Composable
    operator fun invoke() {
        // The call is positional: the four String fields and the three Boolean flags would still
        // compile if reordered, silently swapping their values.
        spotlightContent2(title, subtitle, badge, contentDescription, selected, focused, onClick, onFocus, modifier, enabled, scale, content)
    }
}
