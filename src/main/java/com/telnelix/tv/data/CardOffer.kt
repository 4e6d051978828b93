/*
 * Serializable offer with an availability flag and a plan list; absent fields decode as
 * unavailable with no plans.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class CardOffer(
    val available: Boolean = false,
    val plans: List<CardPlan> = emptyList(),
)
