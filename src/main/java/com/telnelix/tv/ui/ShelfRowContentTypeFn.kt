/*
 * Turns a per-channel content-type function into an index-based one by looking the index up in
 * items.
 */
package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel

/** The `LazyRow` contentType fn `{ index -> contentType(items[index]) }`. */
internal class ShelfRowContentTypeFn(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
