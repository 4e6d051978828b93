/*
 * Maps a list index to the content type of the episode at that index.
 */
package com.telnelix.tv.ui

import com.telnelix.tv.data.Episode

public class EpisodesContentTypeLambda(
    private val contentType: (Episode) -> Any?,
    private val items: List<Episode>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
