/*
 * Serializable holder for a TV device list, extra places and an extra offer.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys.
 */
@Serializable
data class Devices(
    val max: Int = 0,
    val list: List<TvDevice> = emptyList(),
    val base: Int = 0,
    val extra: List<ExtraPlace> = emptyList(),
    val maxExtra: Int = 0,
    val extraOffer: ExtraOffer = ExtraOffer()
)
