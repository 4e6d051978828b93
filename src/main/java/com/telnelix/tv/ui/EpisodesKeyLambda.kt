package com.telnelix.tv.ui

import com.telnelix.tv.data.Episode

/**
 * Maps a list index to the key of the episode at that index.
 */
public class EpisodesKeyLambda(
    private val key: (Episode) -> Any,
    private val items: List<Episode>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or List.get throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
