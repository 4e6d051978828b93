/*
 * Renders one small status line for automatic subtitle timing in a lazy list. The text comes from
 * four cases checked in order. Its colour is yellow only when auto mode is on and autoMs is
 * nonzero; otherwise it is playerMuted.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R
import com.telnelix.tv.domain.Hearing

internal class SubtitleAutoStatusItem(
    private val look: SubtitleLook,
    private val hearing: Hearing,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Order decides the text: off beats silence, and silence beats a found offset. For
        // example, auto on, not silent, autoMs 0 and seconds 12.7 gives the listening text with 12
        // and 60.
        val status = when {
            !look.isAuto -> stringResource(R.string.subs_auto_off)
            hearing.isSilent() -> stringResource(R.string.subs_auto_deaf)
            look.autoMs != 0 -> stringResource(R.string.subs_auto_found, delayLabel(look.autoMs))
            else -> stringResource(R.string.subs_auto_listening,
                hearing.seconds.toInt(), 60)
        }
        Text(status,
            modifier = Modifier.padding(start = 13.dp, bottom = 4.dp),
            color = if (look.isAuto && look.autoMs != 0) yellow else playerMuted,
            style = MaterialTheme.typography.labelSmall)
    }
}
