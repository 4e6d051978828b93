/*
 * Binds a RadioViewModel into a no-argument callable, and every call runs retry on that model.
 */
package com.telnelix.tv.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class RadioRetry(receiver: RadioViewModel) : FunctionReferenceImpl(0, receiver, RadioViewModel::class.java, "retry", "retry()V", 0), Function0<Any?> {
  override fun invoke() {
    (receiver as RadioViewModel).retry()
  }
}
