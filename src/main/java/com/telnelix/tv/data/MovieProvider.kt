package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * A movie provider: its name, logo and title count.
 */
@Serializable
data class MovieProvider(
    val name: String,
    val logo: String = "",
    val count: Int = 0,
)
