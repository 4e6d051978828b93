/*
 * Renders the font row: the value text is the string resource that fonts holds at look.font, and a
 * click saves a copy of look with the following font index.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R

// The font menu row: cycles through the available subtitle fonts.
internal class SubtitleFontItem(
    private val fonts: List<Int>,
    private val look: SubtitleLook,
    private val settings: SubtitleSettings
) {
    @Composable
    fun LazyItemScope.Content() {
        val label = stringResource(R.string.subs_font)
        val value = stringResource(fonts[look.font])
        val onClick = remember(settings, look) {
            {
                // The modulo keeps the index cyclic; with 5 fonts, index 4 returns to 0.
                settings.update(look.copy(font = (look.font + 1) % SUBTITLE_FONTS.size))
            }
        }
        SubtitleRow(title = label, value = value, onClick = onClick)
    }
}
