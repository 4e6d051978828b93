/*
 * Bank transfer details; each field defaults to empty when omitted from serialized input.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentInfo(
    val beneficiary: String = "",
    val iban: String = "",
    val bic: String = "",
    val reference: String = "",
)
