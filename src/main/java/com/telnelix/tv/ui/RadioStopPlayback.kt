/*
 * Binds a RadioViewModel into a no-argument callable that calls stopPlayback each time it is
 * invoked.
 */
package com.telnelix.tv.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class RadioStopPlayback(receiver: RadioViewModel) : FunctionReferenceImpl(0, receiver, RadioViewModel::class.java, "stopPlayback", "stopPlayback()V", 0), Function0<Any?> {
  override fun invoke() {
    (receiver as RadioViewModel).stopPlayback()
  }
}
