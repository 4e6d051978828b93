/*
 * Renders a subtitle menu row, the mirror of the earlier row. It stores a copy of the look with
 * delayMs raised by DELAY_STEP_MS and every other field kept.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R

internal class SubtitleLaterItem(
    private val settings: SubtitleSettings,
    private val look: SubtitleLook,
) {
    @Composable
    fun LazyItemScope.Content() {
        SubtitleRow(stringResource(R.string.subs_later), null,
            { settings.update(look.copy(delayMs = look.delayMs + DELAY_STEP_MS)) })
    }
}
