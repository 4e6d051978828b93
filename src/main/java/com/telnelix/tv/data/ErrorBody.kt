/*
 * Serializable error payload; a missing code or message decodes as an empty string.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class ErrorBody(
    val code: String = "",
    val message: String = "",
)
