package com.telnelix.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telnelix.tv.data.Channel

/**
 * Keeps the values captured at composition and passes them in declared order to
 * playerScreenLambda2 on every call; both parameter lists must stay in step.
 */
internal class PlayerScreenLambda2(
    private val `$film`: PageFilm,
    private val `$wasWebView`: Boolean,
    private val `$channel`: Channel,
    private val `$onZap`: PlayerActions,
    private val `$guide$delegate`: MutableState<*>,
    private val `$guideHost$delegate`: MutableState<*>,
    private val `$filling$delegate`: MutableState<*>,
    private val `$isServersOpen$delegate`: MutableState<*>,
    private val `$tourCountdown$delegate`: State<*>,
    private val `$isInfoVisible$delegate`: MutableState<*>,
    private val `$isGuideOpen$delegate`: MutableState<*>
) : Function0<Unit> {
  public override operator fun invoke() {
    playerScreenLambda2(`$film`, `$wasWebView`, `$channel`, `$onZap`, `$guide$delegate`, `$guideHost$delegate`, `$filling$delegate`, `$isServersOpen$delegate`, `$tourCountdown$delegate`, `$isInfoVisible$delegate`, `$isGuideOpen$delegate`)
  }
}
