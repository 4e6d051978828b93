package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * Index of countries and categories, with the total.
 */
@Serializable
data class Summary(
    val builtAt: String = "",
    val total: Int = 0,
    val countries: List<Country> = emptyList(),
    val categories: List<Category> = emptyList(),
)
