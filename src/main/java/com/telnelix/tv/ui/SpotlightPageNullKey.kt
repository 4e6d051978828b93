package com.telnelix.tv.ui

/** Returns null for every item. */
object SpotlightPageNullKey : (Any?) -> Any? {
    /**
     * Ignores its input, so every item, including null, maps to null.
     */
    override fun invoke(item: Any?): Any? = null
}
