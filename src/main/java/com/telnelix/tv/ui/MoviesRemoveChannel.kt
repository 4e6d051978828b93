/*
 * Wraps a MoviesViewModel as a one-argument callable, so code that expects a (Channel) -> Any?
 * function can hand each Channel to its remove method.
 */
package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class MoviesRemoveChannel(receiver: MoviesViewModel) : FunctionReferenceImpl(1, receiver, MoviesViewModel::class.java, "remove", "remove(Lcom/telnelix/tv/data/Channel;)V", 0), Function1<Channel, Any?> {
  override fun invoke(channel: Channel) {
    (receiver as MoviesViewModel).remove(channel)
  }
}
