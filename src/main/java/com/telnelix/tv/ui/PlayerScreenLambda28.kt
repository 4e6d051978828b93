package com.telnelix.tv.ui

import android.content.Context

import androidx.compose.runtime.State

import com.telnelix.tv.playback.LiveTvEngine

/**
 * Forwards its captured values, in declared order, to playerScreenLambda28 each time it runs.
 */
internal class PlayerScreenLambda28(
    private val `$let`: Boolean,
    private val `$context`: Context,
    private val `$onRetry`: () -> Unit,
    private val `$engine`: LiveTvEngine,
    private val `$live$delegate`: State<*>
) : Function0<Unit> {
  override fun invoke() {
    playerScreenLambda28(`$let`, `$context`, `$onRetry`, `$engine`, `$live$delegate`)
  }
}
