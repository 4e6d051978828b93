package com.telnelix.tv.ui

/**
 * Index-based content type: looks up the item at `index` (which must be in range) and applies
 * `contentType`.
 */
class ContentTypeOfItem(
    private val contentType: (Any?) -> Any?, private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
