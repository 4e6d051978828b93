/*
 * Lets a coroutine wait until the engine's state shows a picture.
 */
package com.telnelix.tv.ui

import androidx.compose.runtime.snapshotFlow
import com.telnelix.tv.playback.LiveTvEngine
import kotlinx.coroutines.flow.first

/** Suspends until the engine reports a picture. */
internal class AwaitPicture(
    private val engine: LiveTvEngine,
) {
    /**
     * Resumes on the first true value and returns true.
     */
    suspend operator fun invoke() =
        snapshotFlow { engine.state.value.hasPicture }.first(HasPictureFilter)
}
