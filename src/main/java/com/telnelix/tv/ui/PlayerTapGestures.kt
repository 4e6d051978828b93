package com.telnelix.tv.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

import com.telnelix.tv.data.Channel
import com.telnelix.tv.domain.TapZone
import com.telnelix.tv.domain.isFilmTitle
import com.telnelix.tv.domain.tapZone
import com.telnelix.tv.playback.LiveTvEngine

/**
 * Player gestures.
 *   - single tap              → close the open panel, otherwise show/hide the info bar
 *   - double tap on the right → next channel
 *   - double tap on the left  → previous channel
 * A double tap does not zap while a panel is open or a film is playing.
 */
internal suspend fun PointerInputScope.detectPlayerTaps(
    channel: Channel, onZap: (dir: Int) -> Unit,
    isServersOpen: MutableState<Boolean>,
    isGuideOpen: MutableState<Boolean>,
    isSettingsOpen: MutableState<Boolean>,
    isSearchOpen: MutableState<Boolean>,
    engine: LiveTvEngine,
    isInfoVisible: MutableState<Boolean>,
) {
    // Because onDoubleTap is set, this single-tap handler fires only after the double-tap timeout,
    // so panels close with a short delay.
    detectTapGestures(onDoubleTap = { offset ->
        if (!isServersOpen.value && !isGuideOpen.value && !isSettingsOpen.value && !isSearchOpen.value && !isFilmTitle(channel)) {
            when (tapZone(x = offset.x, width = size.width.toFloat())) {
                TapZone.RIGHT -> onZap(1)
                TapZone.LEFT -> onZap(-1)
                TapZone.MIDDLE -> Unit
            }
        }
    }) {
        // Each tap closes just one panel, checked in this order; the info bar toggles only when
        // none is open.
        if (isServersOpen.value) { isServersOpen.value = false; return@detectTapGestures }
        if (isGuideOpen.value) { isGuideOpen.value = false; return@detectTapGestures }
        if (isSettingsOpen.value) { isSettingsOpen.value = false; return@detectTapGestures }
        if (isSearchOpen.value) { isSearchOpen.value = false; return@detectTapGestures }
        isInfoVisible.value = !isInfoVisible.value
        // Runs whenever no panel was closed, whether the bar is being shown or hidden.
        engine.resume()
    }
}
