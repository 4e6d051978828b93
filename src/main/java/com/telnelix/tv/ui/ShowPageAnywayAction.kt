/*
 * Lets engine.showPageAnyway() be passed as a () -> Unit callback; each invoke calls it once.
 */
package com.telnelix.tv.ui

import com.telnelix.tv.playback.LiveTvEngine

/** "Show anyway": calls engine.showPageAnyway(). */
internal class ShowPageAnywayAction(
    private val engine: LiveTvEngine
) : () -> Unit {
    override fun invoke() = engine.showPageAnyway()
}
