/*
 * Renders the colour row: the value text is the string resource that colors holds at look.color,
 * and each click writes a copy of look with the next colour index.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R

// The colour menu row: cycles through the available subtitle text colours.
internal class SubtitleColorItem(
    private val colors: List<Int>,
    private val look: SubtitleLook,
    private val settings: SubtitleSettings
) {
    @Composable
    fun LazyItemScope.Content() {
        val label = stringResource(R.string.subs_color)
        val value = stringResource(colors[look.color])
        val onClick = remember(settings, look) {
            {
                // The index wraps past the last entry; with a size of 4, index 3 becomes 0.
                settings.update(look.copy(color = (look.color + 1) % SUBTITLE_COLORS.size))
            }
        }
        SubtitleRow(title = label, value = value, onClick = onClick)
    }
}
