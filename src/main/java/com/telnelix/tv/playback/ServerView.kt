package com.telnelix.tv.playback

import com.telnelix.tv.domain.ServerHealth

/**
 * Everything the player's menus display about a server: its label,
 * where it sits in the list, and the health measured for it.
 */
data class ServerView(
    val index: Int,
    val label: String,
    val quality: String?,
    val health: ServerHealth,
    val logo: String? = null,
)
