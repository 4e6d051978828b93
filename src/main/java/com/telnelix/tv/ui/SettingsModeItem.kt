package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.domain.SoundMode

@Composable
internal fun LazyItemScope.SettingsModeItem(
    items: List<SoundMode>,
    index: Int,
    state: SettingsState,
    first: FocusRequester,
    actions: SettingsActions,
) {
    // index must lie within items, or this lookup throws.
    val mode = items[index]
    val selected = mode == state.sound.mode
    // The click lambda is remembered per actions and mode, so recomposition reuses it unless
    // either one changes.
    SettingRow(
        title = stringResource(mode.modeTitle()),
        hint = stringResource(mode.modeHint()),
        onClick = remember(actions, mode) { { actions.onMode(mode) } },
        // Only the currently selected mode row takes the initial focus.
        focusRequester = if (selected) first else null,
        trailing = { modeRowContent(selected) },
    )
}
