package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R

private class AllFilterItem(
    private val state: RadioUiState,
    private val pick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Selected only when the state's genre equals the literal "all"; tapping reports that same
        // value.
        FilterTab(label = stringResource(R.string.all), count = null, selected = state.genre == "all") {
            pick("all")
        }
    }
}
