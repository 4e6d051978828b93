package com.telnelix.tv.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telnelix.tv.domain.TvSound
import com.telnelix.tv.playback.LiveState

/** Settings. Every field is a state holder; the values are read during composition. */
@Composable
internal fun AnimatedVisibilityScope.PlayerSettingsContent(
    settingsActions: SettingsActions, sound: MutableState<TvSound>,
    live: State<LiveState>, is3dAvailable: State<Boolean>,
    isHd: MutableState<Boolean>, isFill: MutableState<Boolean>, isPipSupported: Boolean,
) = SettingsPanel(
    state = SettingsState(
        sound = sound.value,
        audio = live.value.audio,
        is3dAvailable = is3dAvailable.value,
        isHd = isHd.value,
        isFill = isFill.value,
        pipSupported = isPipSupported,
    ),
    actions = settingsActions,
)
