/*
 * Renders the bold row of the subtitle menu: a label, a switch showing look.isBold, and a click
 * that hands settings a copy of look with isBold inverted.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R

// The bold menu row: toggles the subtitle text weight between regular and bold.
internal class SubtitleBoldItem(
    private val settings: SubtitleSettings,
    private val look: SubtitleLook
) {
    @Composable
    fun LazyItemScope.Content() {
        val label = stringResource(R.string.subs_bold)
        // The lambda is rebuilt whenever settings or look change, so each click inverts the
        // current flag, not an earlier one.
        val onClick = remember(settings, look) {
            { settings.update(look.copy(isBold = !look.isBold)) }
        }
        val toggle: @Composable () -> Unit = {
            SubtitleBoldSwitch(look = look).Content()
        }
        SubtitleRow(title = label, value = null, extra = toggle, onClick = onClick)
    }
}
