/*
 * Holds the movies section's loading and empty-state messages as composable lambdas, each passing
 * a localized string resource to Message.
 */
package com.telnelix.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R

/** Messages shown for the loading and empty states. */
@Suppress("FunctionName")
internal object MoviesSectionLambdas {
    internal val loadingMessage: @Composable () -> Unit = {
        Message(stringResource(R.string.movies_loading))
    }

    internal val emptyMessage: @Composable () -> Unit = {
        Message(stringResource(R.string.movies_empty))
    }
}
