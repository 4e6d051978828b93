package com.telnelix.tv.ui

import com.telnelix.tv.data.CheckoutLink

/**
 * Everything the screen needs to paint the card payment hand-over.
 */
public data class CardPayState(
    val isBusy: Boolean = false,
    public val link: CheckoutLink? = null,
    public val error: CardPayError? = null,
    public val isHandedOver: Boolean = false,
    public val isScanning: Boolean = false,
)
