package com.telnelix.tv.ui

// Default content type: no type for any item.
object ListNullLambda : (Any?) -> Nothing? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
