/*
 * Renders a subtitle menu row that saves a copy of the current look with delayMs set back to 0.
 * Size, on state and auto fields stay unchanged.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R

internal class SubtitleResetItem(
    private val settings: SubtitleSettings,
    private val look: SubtitleLook,
) {
    @Composable
    fun LazyItemScope.Content() {
        SubtitleRow(stringResource(R.string.subs_sync_reset), null,
            { settings.update(look.copy(delayMs = 0)) })
    }
}
