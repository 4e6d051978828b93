/*
 * Closes the servers, guide, settings and search panels on a single tap, by setting false in each
 * state holder that the caller passes in.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tap → close all panels (servers, guide, settings, search). */
internal suspend fun PointerInputScope.detectHideOverlays(
    isServersOpen: MutableState<Boolean>,
    isGuideOpen: MutableState<Boolean>,
    isSettingsOpen: MutableState<Boolean>,
    isSearchOpen: MutableState<Boolean>,
) {
    // Every tap clears all four flags, open or not, so no panel is checked first.
    detectTapGestures(onTap = {
        isServersOpen.value = false
        isGuideOpen.value = false
        isSettingsOpen.value = false
        isSearchOpen.value = false
    })
}
