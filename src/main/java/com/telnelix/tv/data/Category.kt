/*
 * Serializable category; id and name are required, and count defaults to zero when absent.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Category(
    val id: String,
    val name: String,
    val count: Int = 0,
)
