package com.telnelix.tv.domain

import com.telnelix.tv.data.Channel

/** A provider or genre row as displayed: its id, name and titles, with optional genre and custom values. */
data class MovieRowView(
    val id: String,
    val isSource: Boolean,
    val name: String?,
    val titles: List<Channel>,
    val genre: String? = null,
    val isGenre: Boolean = false,
    val custom: String? = null,
) {
    /**
     * True only when id is exactly "mine"; the match is case-sensitive.
     */
    val isMine: Boolean get() = id == MINE_ROW
}
