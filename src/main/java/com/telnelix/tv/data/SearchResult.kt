package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * Combined search: playing channels, and known channels that do not play (these can be asked for).
 */
@Serializable
data class SearchResult(
    val channels: List<Channel> = emptyList(),
    val dormant: List<DormantChannel> = emptyList(),
)
