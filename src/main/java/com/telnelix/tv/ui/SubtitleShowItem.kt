/*
 * Renders the subtitles on/off row, which calls settings.toggle when activated. Its trailing
 * switch mirrors look.isOn.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R

internal class SubtitleShowItem(
    private val settings: SubtitleSettings,
    private val first: FocusRequester,
    private val look: SubtitleLook,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The first FocusRequester is passed to SubtitleRow together with the switch content, so
        // this row carries that requester.
        SubtitleRow(stringResource(R.string.subs_show), null, settings::toggle, first) {
            Switchlet(look.isOn)
        }
    }
}
