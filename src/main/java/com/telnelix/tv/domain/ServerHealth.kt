package com.telnelix.tv.domain

/**
 * How one server is judged right now.
 */
data class ServerHealth(
    val probe: Probe = Probe.Pending,
    val failures: Int = 0,
    val isEmbed: Boolean = false,
)
