/*
 * Renders the adult category as a tab in a lazy list, showing a count only while that category is
 * active and switching to it on click.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R

internal class AdultFilterItem(
    private val state: TvUiState,
    private val isGridAll: MutableState<Boolean>,
    private val onAdult: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        // The count is null outside the adult category, so FilterTab gets no number unless adult
        // is the current category.
        val adultCount = if (state.category == "adult") state.adultChannels.size else null
        FilterTab(
            label = stringResource(R.string.adult_chip),
            count = adultCount,
            isSelected = state.category == "adult",
            onClick = {
                if (state.category != "adult") {
                    // A click while already on adult does nothing; otherwise isGridAll is cleared
                    // before onAdult runs.
                    isGridAll.value = false
                    onAdult()
                }
            },
        )
    }
}
