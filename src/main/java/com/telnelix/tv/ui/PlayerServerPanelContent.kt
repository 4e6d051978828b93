/*
 * Shows the server list from the engine's live state. The auto-server toggle is saved to prefs and
 * also applied to the engine. A manual pick switches the server, closes the list and reopens the
 * channel info.
 */
package com.telnelix.tv.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telnelix.tv.data.TvPrefs
import com.telnelix.tv.playback.LiveState
import com.telnelix.tv.playback.LiveTvEngine

/** The server list. Picking a server closes the list and brings the
 *  channel info back. */
@Composable
internal fun AnimatedVisibilityScope.PlayerServerPanelContent(
    prefs: TvPrefs,
    engine: LiveTvEngine,
    isInfoVisible: MutableState<Boolean>,
    live: State<LiveState>,
    isServersOpen: MutableState<Boolean>,
) {
    run {
        // Reading live.value here makes this block recompose whenever the engine state changes.
        val state = live.value
        // The auto choice goes to both prefs and engine so the stored and live settings agree.
        ServerPanel(
            live = state,
            onAuto = { auto ->
                prefs.autoServer = auto
                engine.setAuto(auto)
            },
            onPick = { index ->
                engine.selectServer(index)
                isServersOpen.value = false
                isInfoVisible.value = true
            },
        )
    }
}
