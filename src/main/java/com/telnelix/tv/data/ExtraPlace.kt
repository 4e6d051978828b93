package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/** An extra place, with the date it is paid until, its payment source and an optional
 *  subscription card. */
@Serializable
data class ExtraPlace(
    val id: String,
    val paidUntil: String = "",     // empty when not set
    val source: String = "STRIPE",
    // Subscription state for this place; null when absent.
    val card: ExtraPlaceCard? = null,
)
