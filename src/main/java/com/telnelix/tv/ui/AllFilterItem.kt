/*
 * Two "all" filter chips: a radio one, selected while the radio genre is "all", and a TV one,
 * selected while the TV category is "all". Both send the literal "all" to their pick callback.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R

/**
 * Radio chip: it passes no count, so it shows no total.
 */
private class AllFilterItem(
    private val state: RadioUiState,
    private val pick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        FilterTab(label = stringResource(R.string.all), count = null, isSelected = state.genre == "all") {
            pick("all")
        }
    }
}

/** The TV "all" chip, the first of TvSection's chip row. */
internal class AllChip(
    private val state: TvUiState,
    private val firstChip: FocusRequester,
    private val pick: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        // The count is the full number of TV channels in state, and firstChip is handed to
        // FilterTab as its focus requester.
        FilterTab(
            label = stringResource(R.string.all),
            count = state.channels.size,
            isSelected = state.category == "all",
            onClick = { pick("all") },
            requester = firstChip,
        )
    }
}
