/*
 * Bundles ten UI callbacks so they pass as one parameter; only onZap takes an argument, an Int.
 */
package com.telnelix.tv.ui

internal class PlayerActions(
    val onZap: (Int) -> Unit,
    val onToggleFavorite: () -> Unit,
    val onToggleFill: () -> Unit,
    val onToggleHd: () -> Unit,
    val onOpenServers: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onOpenSearch: () -> Unit,
    val onOpenGuide: () -> Unit,
    val onOpenHelp: () -> Unit,
    val onBack: () -> Unit,
)
