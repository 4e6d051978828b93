/*
 * Binds a RadioViewModel into a (RadioStation) -> Any? callable. Each call forwards the station to
 * play and yields Unit as its result.
 */
package com.telnelix.tv.ui

import com.telnelix.tv.data.RadioStation
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class RadioPlay(receiver: RadioViewModel) : FunctionReferenceImpl(1, receiver, RadioViewModel::class.java, "play", "play(Lcom/telnelix/tv/data/RadioStation;)V", 0), Function1<RadioStation, Any?> {
  override fun invoke(station: RadioStation) {
    (receiver as RadioViewModel).play(station)
  }
}
