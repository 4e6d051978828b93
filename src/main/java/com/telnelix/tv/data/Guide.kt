/*
 * Serializable programme list plus a pending flag; absent fields decode to empty and false.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Guide(
    val programmes: List<Programme> = emptyList(),
    val pending: Boolean = false
)
