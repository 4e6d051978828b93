/*
 * Renders the sync-by-ear row. Activation goes straight to the caller's onSyncByEar callback, with
 * no check or state change here.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R

internal class SubtitleSyncByEarItem(
    private val onSyncByEar: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        SubtitleRow(stringResource(R.string.subs_sync_auto), null, onSyncByEar)
    }
}
