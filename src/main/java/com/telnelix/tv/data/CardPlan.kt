/*
 * Serializable plan; absent period, amountMinor and currency fields decode as MONTHLY, 0 and EUR.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class CardPlan(
    val period: String = "MONTHLY",
    val amountMinor: Int = 0,
    val currency: String = "EUR",
)
