/*
 * Draws a read-only header line for the sync section: the uppercased sync label, then the
 * formatted look.delayMs, styled small, black-weight and muted. It takes no settings and has no
 * click, so it only displays the delay.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R

// Section header showing the sync label and the current subtitle delay.
internal class SubtitleSyncItem(private val look: SubtitleLook) {
    @Composable
    fun LazyItemScope.Content() {
        val labelText = stringResource(R.string.subs_sync).uppercase()
        val labelDelay = delayLabel(delayMs = look.delayMs)
        // Both parts share one Text, so they wrap and style together, and three spaces keep them
        // apart.
        val label = "$labelText   $labelDelay"
        Text(
            text = label,
            modifier = Modifier.padding(
                start = 0.dp,
                top = 16.dp,
                end = 0.dp,
                bottom = 2.dp
            ),
            color = playerMuted,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
