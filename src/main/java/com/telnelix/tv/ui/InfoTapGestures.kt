package com.telnelix.tv.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tap → show the info bar and increase the touches count.
 */
internal suspend fun PointerInputScope.detectInfoTaps(
    isInfoVisible: MutableState<Boolean>,
    touches: MutableIntState,
) {
    // No double-tap handler, so taps fire at once; touches counts every tap, even when already
    // visible.
    detectTapGestures(onTap = {
        isInfoVisible.value = true
        touches.value += 1
    })
}
