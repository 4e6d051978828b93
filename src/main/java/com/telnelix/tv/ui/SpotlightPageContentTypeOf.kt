package com.telnelix.tv.ui

/** Maps an index of [items] to the content type of that item. */
class SpotlightPageContentTypeOf<T: Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * items is read at call time, and an index outside it throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
