package com.telnelix.tv.ui

/** Default content type of the shelf's items: always `null`. */
internal object ShelfRowNullKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items under one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
