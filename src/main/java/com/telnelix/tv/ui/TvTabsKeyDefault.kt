package com.telnelix.tv.ui

/** Default content type for filter tabs: none. */
object TvTabsKeyDefault : Function1<Any?, Any?> {
    /**
     * Ignores the item and always returns null, so all tabs share one value.
     */
    override fun invoke(item: Any?): Any? = null
}
