/*
 * Serializable subscription state; defaults fill any field missing from input, and renewsOn may be
 * null.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class CardSubscription(
    val period: String = "MONTHLY",
    val status: String = "",
    val cancelAtPeriodEnd: Boolean = false,
    val renewsOn: String? = null,
)
