package com.telnelix.tv.ui

/**
 * Content type of the genre tab at [invoke]'s index, looked up through [contentType].
 */
class MoviesContentTypeSelector(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; the genre string itself is the content-type key.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
