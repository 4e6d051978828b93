/*
 * Serializable account summary: account, access, plan and payment are required in input, while
 * adult, billing and devices fall back to default instances.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class AccountOverview(
    val account: AccountInfo,
    val access: Access,
    val plan: Plan,
    val payment: PaymentInfo,
    val adult: AdultStatus = AdultStatus(),
    val billing: Billing = Billing(),
    val devices: Devices = Devices(),
)
