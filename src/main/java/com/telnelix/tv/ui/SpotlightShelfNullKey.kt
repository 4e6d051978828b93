package com.telnelix.tv.ui

/** Returns null for every item. */
object SpotlightShelfNullKey : (Any?) -> Any? {
    /**
     * Returns null for any input, whatever the item.
     */
    override fun invoke(item: Any?): Any? = null
}
