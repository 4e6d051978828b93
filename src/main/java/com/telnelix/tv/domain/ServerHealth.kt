package com.telnelix.tv.domain

/**
 * Как мы сейчас оцениваем один сервер.
 */
data class ServerHealth(
    val probe: Probe = Probe.Pending,
    val failures: Int = 0,
    val isEmbed: Boolean = false,
)
