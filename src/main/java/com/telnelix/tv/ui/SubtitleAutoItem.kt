/*
 * Renders the subtitle menu's auto row: a label, a switch showing look.isAuto, and a click that
 * passes settings a copy of look with that flag flipped.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R

// The auto menu row: toggles the look's auto flag.
internal class SubtitleAutoItem(
    private val settings: SubtitleSettings,
    private val look: SubtitleLook
) {
    @Composable
    fun LazyItemScope.Content() {
        val label = stringResource(R.string.subs_auto)
        // The lambda is keyed on look, so it never flips a stale value after an update.
        val onClick = remember(settings, look) {
            { settings.update(look.copy(isAuto = !look.isAuto)) }
        }
        val toggle: @Composable () -> Unit = {
            SubtitleAutoSwitch(look = look).Content()
        }
        SubtitleRow(title = label, value = null, extra = toggle, onClick = onClick)
    }
}
