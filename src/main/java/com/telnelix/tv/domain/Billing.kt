package com.telnelix.tv.domain

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.telnelix.tv.data.Billing
import com.telnelix.tv.data.CardPlan
import com.telnelix.tv.data.CardSubscription

/** The two plan periods. */
const val MONTHLY = "MONTHLY"
const val YEARLY = "YEARLY"

/** The card plans, or nothing when card payment is not available. */
fun cardPlans(billing: Billing): List<CardPlan> =
    if (billing.card.available) billing.card.plans else emptyList()

/** How much a year on card saves over twelve months at the month rate, in minor units. */
fun yearlySaving(plans: List<CardPlan>): Int {
    val monthly = plans.firstOrNull { it.period == MONTHLY } ?: return 0
    val yearly = plans.firstOrNull { it.period == YEARLY } ?: return 0
    // Amounts in different currencies cannot be compared, so no saving is claimed.
    if (monthly.currency != yearly.currency) return 0
    // For example 999 a month and 9999 a year gives 11988 - 9999 = 1989. A year that costs more
    // than twelve months gives 0.
    return (monthly.amountMinor * 12 - yearly.amountMinor).coerceAtLeast(0)
}

/** True when the subscription is anything short of healthy — the card needs fixing. */
fun isCardTrouble(subscription: CardSubscription?): Boolean =
    subscription != null && subscription.status != "active" && subscription.status != "trialing"

/**
 * Renders [text] as a 2-D grid of QR code modules. Index `[row][col]`; `true`
 * draws a dark square.
 *
 * The code has a one-module margin and error correction level M.
 */
fun qrModules(text: String): List<BooleanArray> {
    val hints = mapOf(
        EncodeHintType.MARGIN to 1,
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
    )
    // Zero width and height let the writer use its smallest size, so each matrix cell is one
    // module.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
    // The matrix is read as (x, y), so the outer list is rows (y) and each array is columns (x).
    return List(matrix.height) { y -> BooleanArray(matrix.width) { x -> matrix.get(x, y) } }
}
