/*
 * Renders a subtitle menu row. When activated, it stores a copy of the current look with delayMs
 * reduced by DELAY_STEP_MS, and no lower bound is applied here.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R

internal class SubtitleEarlierItem(
    private val settings: SubtitleSettings,
    private val look: SubtitleLook,
) {
    @Composable
    fun LazyItemScope.Content() {
        SubtitleRow(stringResource(R.string.subs_earlier), null,
            { settings.update(look.copy(delayMs = look.delayMs - DELAY_STEP_MS)) })
    }
}
