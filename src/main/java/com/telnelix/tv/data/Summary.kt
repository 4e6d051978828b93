package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * Índice de países y categorías con el total.
 */
@Serializable
data class Summary(
    val builtAt: String = "",
    val total: Int = 0,
    val countries: List<Country> = emptyList(),
    val categories: List<Category> = emptyList(),
)
