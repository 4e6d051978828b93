package com.telnelix.tv.ui

import com.telnelix.tv.data.Stream
import com.telnelix.tv.playback.LiveTvEngine

/** Hands a found stream to the engine. */
internal class StreamAdopter(
    private val engine: LiveTvEngine,
) : (Stream) -> Unit {
    /**
     * Passes each stream straight to the engine, unchanged.
     */
    override fun invoke(stream: Stream) {
        engine.adoptFoundStream(stream)
    }
}
