/*
 * Renders the subtitle size row, labelled with the string resource whose ID is at
 * sizes[look.size]. Activating it steps to the next size index.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R

internal class SubtitleSizeItem(
    private val sizes: List<Int>,
    private val look: SubtitleLook,
    private val settings: SubtitleSettings,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The index wraps by SUBTITLE_SIZES.size, not sizes.size, so the two lists need equal
        // length. With three entries, index 2 goes to 0.
        SubtitleRow(stringResource(R.string.subs_size), stringResource(sizes[look.size]),
            { settings.update(look.copy(
                size = (look.size + 1) % SUBTITLE_SIZES.size)) })
    }
}
