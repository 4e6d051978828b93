package com.telnelix.tv.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.Programme
import com.telnelix.tv.playback.LiveState

/** The player's info bar. Player fields that it does not change are state holders. */
@Composable
internal fun AnimatedVisibilityScope.PlayerInfoBarContent(
    channel: Channel, isTv: Boolean, isFavorite: Boolean, actions: PlayerActions,
    live: State<LiveState>, isFill: MutableState<Boolean>, isHd: MutableState<Boolean>,
    guide: MutableState<List<Programme>>, now: State<Long>,
) = InfoBar(
    channel = channel,
    showZapHint = isTv,
    isFavorite = isFavorite,
    picture = PictureState(live.value, isFill.value, isHd.value),
    actions = actions,
    guide = guide.value,
    now = now.value,
)
