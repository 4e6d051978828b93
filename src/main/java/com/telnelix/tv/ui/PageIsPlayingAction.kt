package com.telnelix.tv.ui

import com.telnelix.tv.playback.LiveTvEngine

/** Tells the engine the page is playing. */
internal class PageIsPlayingAction(
    private val engine: LiveTvEngine,
) : () -> Unit {
    /**
     * Lets the engine call be passed where a () -> Unit is expected.
     */
    override fun invoke() {
        engine.pageIsPlaying()
    }
}
