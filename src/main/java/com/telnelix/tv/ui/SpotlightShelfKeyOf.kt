package com.telnelix.tv.ui

/** Maps an index of [items] to the key of that item. */
class SpotlightShelfKeyOf<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * key must return non-null, and index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
