/*
 * Lets engine.retry() be passed wherever a () -> Unit callback is expected.
 */
package com.telnelix.tv.ui

import com.telnelix.tv.playback.LiveTvEngine

/** "Retry": calls engine.retry(). */
internal class RetryAction(private val engine: LiveTvEngine) : () -> Unit {
    override fun invoke() = engine.retry()
}
