package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel

/** The `LazyRow` key fn `{ index -> key(items[index]) }`. */
internal class ShelfRowKeyFn(
    private val key: (Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    /**
     * The index must be within items, and LazyRow requires every returned key to be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
