/*
 * Binds a RadioViewModel into a (RadioStation) -> Any? callable that forwards each station to
 * toggleFavorite.
 */
package com.telnelix.tv.ui

import com.telnelix.tv.data.RadioStation
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity, owner class, name and signature given to FunctionReferenceImpl identify
 * toggleFavorite.
 */
private class RadioToggleFavorite(receiver: RadioViewModel) : FunctionReferenceImpl(1, receiver, RadioViewModel::class.java, "toggleFavorite", "toggleFavorite(Lcom/telnelix/tv/data/RadioStation;)V", 0), Function1<RadioStation, Any?> {
  override fun invoke(station: RadioStation) {
    (receiver as RadioViewModel).toggleFavorite(station)
  }
}
