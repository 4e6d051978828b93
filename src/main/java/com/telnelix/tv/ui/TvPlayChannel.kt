/*
 * Binds a TvViewModel into a (Channel) -> Any? callable that calls play for each channel it
 * receives.
 */
package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * AdaptedFunctionReference is used because the signature names two parameters while invoke takes
 * only one.
 */
private class TvPlayChannel(receiver: TvViewModel) : AdaptedFunctionReference(1, receiver, TvViewModel::class.java, "play", "play(Lcom/telnelix/tv/data/Channel;Ljava/util/List;)V", 0), Function1<Channel, Any?> {
  override fun invoke(channel: Channel) {
    // The channel list argument is left at its default.
    (receiver as TvViewModel).play(channel)
  }
}
