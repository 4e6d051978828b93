package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/** The session token together with the account data it was issued for. */
@Serializable
data class AuthResult(
    val token: String,
    val account: AccountInfo,
    val access: Access,
    val plan: Plan,
    val payment: PaymentInfo,
    val adult: AdultStatus = AdultStatus(),
    val billing: Billing = Billing(),
    val devices: Devices = Devices(),
) {
    /**
     * Copies every field except the token, so the overview holds account data without the session
     * token.
     */
    fun overview() = AccountOverview(account, access, plan, payment, adult, billing, devices)
}
