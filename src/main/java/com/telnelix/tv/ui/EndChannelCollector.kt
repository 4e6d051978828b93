package com.telnelix.tv.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * Ends the channel on every emission of the flow it collects.
 */
private class EndChannelCollector(
    private val endChannel: () -> Unit
) : FlowCollector<Unit> {
  /**
   * The Unit value carries nothing, so a duplicate emission calls endChannel again.
   */
  override suspend fun emit(value: Unit) = endChannel()
}
