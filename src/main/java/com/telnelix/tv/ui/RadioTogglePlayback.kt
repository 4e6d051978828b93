package com.telnelix.tv.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds a RadioViewModel into a no-argument callable, and each invoke calls togglePlayback once on
 * the bound model.
 */
private class RadioTogglePlayback(receiver: RadioViewModel) : FunctionReferenceImpl(0, receiver, RadioViewModel::class.java, "togglePlayback", "togglePlayback()V", 0), Function0<Any?> {
  override fun invoke() {
    (receiver as RadioViewModel).togglePlayback()
  }
}
