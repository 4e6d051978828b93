/*
 * Binds a TvViewModel into a two-argument callable that forwards a query and an optional channelId
 * to ask.
 */
package com.telnelix.tv.ui

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

private class TvAsk(receiver: TvViewModel) : FunctionReferenceImpl(2, receiver, TvViewModel::class.java, "ask", "ask(Ljava/lang/String;Ljava/lang/String;)V", 0), Function2<String, String?, Any?> {
  /**
   * channelId may be null and is passed through as it is.
   */
  override fun invoke(query: String, channelId: String?) {
    (receiver as TvViewModel).ask(query, channelId)
  }
}
