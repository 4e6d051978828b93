/*
 * Serializable access record; absent fields decode as state NEW, not entitled, no paidUntil.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Access(
    val state: String = "NEW",
    val entitled: Boolean = false,
    val paidUntil: String? = null,
)
