/*
 * Binds a TvViewModel into a (ChannelRequest) -> Any? callable that passes each request to
 * addToGrid.
 */
package com.telnelix.tv.ui

import com.telnelix.tv.data.ChannelRequest
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The owner, name and signature passed to FunctionReferenceImpl identify addToGrid.
 */
private class TvAddToGrid(receiver: TvViewModel) : FunctionReferenceImpl(1, receiver, TvViewModel::class.java, "addToGrid", "addToGrid(Lcom/telnelix/tv/data/ChannelRequest;)V", 0), Function1<ChannelRequest, Any?> {
  override fun invoke(request: ChannelRequest) {
    (receiver as TvViewModel).addToGrid(request)
  }
}
