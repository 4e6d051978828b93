/*
 * Adapts a per-item contentType function into a lookup by index over items.
 */
package com.telnelix.tv.ui

private class ItemContentTypeLambda(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? {
    return contentType(items[i])
  }
}
