package com.telnelix.tv.ui

/** Maps a tab index to the content type of the item at that index. */
class TvTabsContentType(private val contentType: (Pair<String, Int>) -> Any?, private val items: List<Pair<String, Int>>) :
    Function1<Int, Any?> {
    /**
     * The index must come from this same list, or the lookup throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
