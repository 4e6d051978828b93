/*
 * Holds one channel request as an immutable, serializable data record.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input, leaving status "OPEN" and votes 0.
 */
@Serializable
data class ChannelRequest(
    val id: String,
    val query: String,
    val country: String? = null,
    val channelId: String? = null,
    val status: String = "OPEN",
    val votes: Int = 0,
    val note: String? = null,
    val updatedAt: String = ""
)
