package com.telnelix.tv.ui

import com.telnelix.tv.domain.SoundMode

/** The callbacks Settings can fire, kept apart from [SettingsState],
 *  which only holds what the screen reads. */
class SettingsActions(
    val onMode: (SoundMode) -> Unit,
    val on3d: (Boolean) -> Unit,
    val onToggleHd: () -> Unit,
    val onToggleFill: () -> Unit,
    val onEnterPip: () -> Unit,
)
