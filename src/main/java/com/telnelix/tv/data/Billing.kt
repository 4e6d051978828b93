package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/** The card-billing offer and the current card subscription, if any. */
@Serializable
data class Billing(val card: CardOffer = CardOffer(), val subscription: CardSubscription? = null)
