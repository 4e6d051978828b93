package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * Extra offer: whether it is [available], and its price as [amountMinor]
 * in minor units of [currency].
 */
@Serializable
data class ExtraOffer(
    val available: Boolean = false,
    val amountMinor: Int = 0,
    val currency: String = "EUR",
)
