package com.telnelix.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telnelix.tv.data.Channel

/**
 * Holds the screen's state holders captured when the lambda was built and hands them unchanged to
 * playerScreenLambda10, so both parameter lists must keep the same order.
 */
internal class PlayerScreenLambda10(
    private val `$fav`: Boolean,
    private val `$channel`: Channel,
    private val `$guide$delegate`: MutableState<*>,
    private val `$guideHost$delegate`: MutableState<*>,
    private val `$filling$delegate`: MutableState<*>,
    private val `$isServersOpen$delegate`: MutableState<*>,
    private val `$isInfoVisible$delegate`: MutableState<*>,
    private val `$tourState$delegate`: MutableState<*>,
    private val `$tourCountdown$delegate`: State<*>,
    private val `$isGuideOpen$delegate`: MutableState<*>
) : Function0<Unit> {
  override fun invoke() {
    playerScreenLambda10(`$fav`, `$channel`, `$guide$delegate`, `$guideHost$delegate`, `$filling$delegate`, `$isServersOpen$delegate`, `$isInfoVisible$delegate`, `$tourState$delegate`, `$tourCountdown$delegate`, `$isGuideOpen$delegate`)
  }
}
