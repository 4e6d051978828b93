package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as zero EUR; amountMinor 1999 means 19.99.
 */
@Serializable
data class Plan(
    val amountMinor: Int = 0,   // amount in minor currency units
    val currency: String = "EUR",
)
