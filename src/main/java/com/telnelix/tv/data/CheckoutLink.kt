package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * A checkout page; the QR code shows shortUrl unless it is blank.
 */
@Serializable
data class CheckoutLink(val url: String, val shortUrl: String = "")
