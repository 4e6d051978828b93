/*
 * Generic serializable wrapper around a required data payload; success defaults to true and paging
 * metadata is optional.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Envelope<T>(
    val success: Boolean = true,
    val data: T,
    val meta: PageMeta? = null,
)
