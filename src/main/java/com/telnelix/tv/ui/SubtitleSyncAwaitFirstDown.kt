package com.telnelix.tv.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.telnelix.tv.domain.Cue

/**
 * Wait for the next down in this scope, then hand the waited cue, if any, to [onHeard].
 */
internal suspend fun AwaitPointerEventScope.awaitFirstDownAndHear(
    onHeard: (Cue) -> Unit,
    waited: State<Cue?>,
) {
    awaitFirstDown()
    // The cue is read only after the down arrives, so the one current at touch time is passed; a
    // null cue means no call.
    waited.value?.let(onHeard)
}
