package com.telnelix.tv.ui

/** Maps an index of [items] to the key of that item. */
class SpotlightPageKeyOf<T: Any>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
