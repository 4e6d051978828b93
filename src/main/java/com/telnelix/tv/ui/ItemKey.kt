/*
 * Maps a list index to a key by applying key to that item.
 */
package com.telnelix.tv.ui

class ItemKey(
    private val key: (Any?) -> Any?, private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = key(items.get(i))
}
