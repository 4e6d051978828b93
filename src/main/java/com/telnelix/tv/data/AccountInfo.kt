/*
 * Serializable account record; createdAt is optional in input because it has a default.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class AccountInfo(
    val id: String,
    val email: String,
    val code: String,
    val createdAt: String = "",
)
