package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/** Subscription state of an extra place: its [status], whether it cancels at period end, and
 *  the date it renews on ([renewsOn], null when absent). */
@Serializable
data class ExtraPlaceCard(
    val status: String = "",
    val cancelAtPeriodEnd: Boolean = false,
    val renewsOn: String? = null,
)
