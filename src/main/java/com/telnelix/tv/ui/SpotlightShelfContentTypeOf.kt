package com.telnelix.tv.ui

/** Maps an index of [items] to the content type of that item. */
class SpotlightShelfContentTypeOf<T>(
    private val contentType: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * contentType must return non-null, and index must lie within items.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
