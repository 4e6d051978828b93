/*
 * Binds a TvViewModel into a (String) -> Any? callable that forwards a category id unchanged to
 * selectCategory.
 */
package com.telnelix.tv.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class TvSelectCategory(receiver: TvViewModel) : FunctionReferenceImpl(1, receiver, TvViewModel::class.java, "selectCategory", "selectCategory(Ljava/lang/String;)V", 0), Function1<String, Any?> {
  override fun invoke(id: String) {
    (receiver as TvViewModel).selectCategory(id)
  }
}
