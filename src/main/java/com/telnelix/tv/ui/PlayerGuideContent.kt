package com.telnelix.tv.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telnelix.tv.data.Programme

/** Guide. Only reads player fields (guide, now): state holders, not values. */
@Composable
fun AnimatedVisibilityScope.PlayerGuideContent(
    guide: MutableState<List<Programme>>, now: State<Long>,
) = GuidePanel(guide.value, now.value)
