package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * A row on the home screen, or a section header, depending on [kind].
 */
@Serializable
data class MovieRow(
    val id: String,
    val kind: String = "section",
    /** Display name, if any. */
    val name: String? = null,
    /** IDs of the movies in this row. */
    val ids: List<String> = emptyList(),
)
