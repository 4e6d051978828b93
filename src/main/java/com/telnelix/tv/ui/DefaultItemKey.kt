/*
 * Function object that maps any item to null, whatever it receives.
 */
package com.telnelix.tv.ui

private object DefaultItemKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
