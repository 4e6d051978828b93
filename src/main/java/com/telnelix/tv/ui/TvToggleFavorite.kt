/*
 * Binds a TvViewModel into a (Channel) -> Any? callable that hands each channel it receives to
 * toggleFavorite on the bound model.
 */
package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class TvToggleFavorite(receiver: TvViewModel) : FunctionReferenceImpl(1, receiver, TvViewModel::class.java, "toggleFavorite", "toggleFavorite(Lcom/telnelix/tv/data/Channel;)V", 0), Function1<Channel, Any?> {
  override fun invoke(channel: Channel) {
    (receiver as TvViewModel).toggleFavorite(channel)
  }
}
