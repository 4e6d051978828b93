package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/** API error wrapper: `{ "error": { ... } }`. */
@Serializable
data class ErrorEnvelope(
    val error: ErrorBody? = null,
)
