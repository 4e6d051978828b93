package com.telnelix.tv.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

/** Recomposes by calling [spotlightContent11] with the captured arguments. */
class SpotlightLambda11(
    private val label: String,
    private val width: androidx.compose.ui.unit.Dp,
    private val height: androidx.compose.ui.unit.Dp,
    private val selected: Boolean,
    private val focusRequester: FocusRequester,
    private val onClick: () -> Unit,
    private val onLongClick: (() -> Unit)?,
    private val onFocused: (() -> Unit)?,
    private val key: String?,
    private val enabled: Boolean,
    private val content: (@Composable BoxScope.() -> Unit)?,
) {
    @Composable
    operator fun invoke() {
        // The call is positional, so reordering a constructor parameter must be mirrored here;
        // width and height are both Dp and would swap silently.
        spotlightContent11(label, width, height, selected, focusRequester, onClick, onLongClick, onFocused, key, enabled, content)
    }
}
