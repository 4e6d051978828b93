/*
 * Binds a TvViewModel into a no-argument callable, and each call runs start on that model.
 */
package com.telnelix.tv.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class TvStart(receiver: TvViewModel) : FunctionReferenceImpl(0, receiver, TvViewModel::class.java, "start", "start()V", 0), Function0<Any?> {
  override fun invoke() {
    (receiver as TvViewModel).start()
  }
}
