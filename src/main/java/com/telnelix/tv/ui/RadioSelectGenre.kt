/*
 * Binds a RadioViewModel into a (String) -> Any? callable that passes the genre text unchanged to
 * selectGenre.
 */
package com.telnelix.tv.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class RadioSelectGenre(receiver: RadioViewModel) : FunctionReferenceImpl(1, receiver, RadioViewModel::class.java, "selectGenre", "selectGenre(Ljava/lang/String;)V", 0), Function1<String, Any?> {
  override fun invoke(genre: String) {
    (receiver as RadioViewModel).selectGenre(genre)
  }
}
