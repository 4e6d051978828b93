/*
 * Function object that ignores its argument and always returns null.
 */
package com.telnelix.tv.ui

private object DefaultItemContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
