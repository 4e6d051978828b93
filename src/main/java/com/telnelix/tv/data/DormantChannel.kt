/*
 * Serializable channel record; decoding accepts input that has no logo field and falls back to the
 * default.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class DormantChannel(
    val id: String,
    val name: String,
    val country: String,
    val logo: String = "",
)
