/*
 * Renders the position row: the value is the string resource that lifts holds at look.lift, and
 * each click updates settings with the next vertical-offset index.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R

// The position menu row: cycles through the available vertical offsets for subtitle placement.
internal class SubtitleLiftItem(
    private val lifts: List<Int>,
    private val look: SubtitleLook,
    private val settings: SubtitleSettings
) {
    @Composable
    fun LazyItemScope.Content() {
        val label = stringResource(R.string.subs_position)
        val value = stringResource(lifts[look.lift])
        val onClick = remember(settings, look) {
            {
                // This cycles back to the first offset after the last; with a size of 3, index 2
                // becomes 0.
                settings.update(look.copy(lift = (look.lift + 1) % SUBTITLE_LIFTS.size))
            }
        }
        SubtitleRow(title = label, value = value, onClick = onClick)
    }
}
