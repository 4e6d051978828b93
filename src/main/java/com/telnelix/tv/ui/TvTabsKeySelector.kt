package com.telnelix.tv.ui

/** Maps a tab index to the key of the item at that index. */
class TvTabsKeySelector(private val key: (Pair<String, Int>) -> Any?, private val items: List<Pair<String, Int>>) :
    Function1<Int, Any?> {
    /**
     * The index must come from this same list, or the lookup throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
