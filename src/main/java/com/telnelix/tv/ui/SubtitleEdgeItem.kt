/*
 * Renders the edge row: the value text comes from edges at look.edge, and each click stores a copy
 * of look with the edge index advanced by one.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R

// The edge menu row: cycles through the three text-edge modes.
internal class SubtitleEdgeItem(
    private val edges: List<Int>,
    private val look: SubtitleLook,
    private val settings: SubtitleSettings
) {
    @Composable
    fun LazyItemScope.Content() {
        val label = stringResource(R.string.subs_edge)
        val value = stringResource(edges[look.edge])
        val onClick = remember(settings, look) {
            {
                // SUBTITLE_EDGES is used as a count here; if it is 3, index 2 wraps back to 0.
                settings.update(look.copy(edge = (look.edge + 1) % SUBTITLE_EDGES))
            }
        }
        SubtitleRow(title = label, value = value, onClick = onClick)
    }
}
