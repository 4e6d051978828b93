package com.telnelix.tv.ui

/** Default content type for grid tiles: none. */
object TvGridKeyDefault : Function1<Any?, Any?> {
    /**
     * Ignores the item and always returns null, so all tiles share one value.
     */
    override fun invoke(item: Any?): Any? = null
}
