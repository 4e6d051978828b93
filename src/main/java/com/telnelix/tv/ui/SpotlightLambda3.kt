package com.telnelix.tv.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Recomposes by calling [spotlightContent3] with the captured arguments. */
class SpotlightLambda3(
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
        // Arguments go across in declaration order; title, subtitle, badge and contentDescription
        // share one type, so a reorder compiles yet mixes them up.
        spotlightContent3(title, subtitle, badge, contentDescription, selected, focused, onClick, onFocus, modifier, enabled, scale, content)
    }
}
