/*
 * Shows a section for extra homes. Each active extra place gets a row with its paid-until status.
 * When the place has a card subscription, the row also gets a button that toggles renewal through
 * SessionViewModel. A buy control follows when the offer is available. That control reads
 * model.deviceBuy and has three states: a priced buy button while no checkout link exists, a
 * scan-to-pay view, and a waiting view after a browser was opened.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telnelix.tv.R
import com.telnelix.tv.data.DeviceInfo
import com.telnelix.tv.data.Devices
import com.telnelix.tv.data.ExtraOffer
import com.telnelix.tv.data.ExtraPlace

/**
 * Payment-settings management for already-active additional places, plus the purchase offer for new
 * extra homes.
 */
@Composable
fun ExtraDevicesSection(devices: Devices, model: SessionViewModel = viewModel()) {
    val offer = devices.extraOffer
    // With no extra places and an unavailable offer, the section emits nothing at all, not even an
    // empty Column.
    if (devices.extra.isEmpty() && !offer.available) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (place in devices.extra) ExtraPlaceRow(place, model)
        if (offer.available) BuyExtraDevice(offer, model)
    }
}

/** One active extra home with its renewal switch. */
@Composable
private fun ExtraPlaceRow(place: ExtraPlace, model: SessionViewModel) {
    // Both flags are keyed on place.id, so a row reused for a different place starts with fresh
    // saving and failed values.
    val saving = remember(place.id) { mutableStateOf(false) }
    val failed = remember(place.id) { mutableStateOf(false) }
    val subscription = place.card
    val date = formatDate(place.paidUntil)
    // There are three cases. A place without a card shows only its paid-until date. A card set to
    // cancel at period end shows the ending text. Any other card shows the renewal text.
    val status = when {
        subscription == null -> stringResource(R.string.extra_device_until, date)
        subscription.cancelAtPeriodEnd -> stringResource(R.string.card_ends, date)
        else -> stringResource(R.string.card_renews, date)
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = stringResource(R.string.extra_device_title),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(status, color = muted, style = MaterialTheme.typography.bodySmall)
            if (failed.value) {
                Text(stringResource(R.string.card_change_error), color = dangerRed,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
        if (subscription != null) {
            val label = stringResource(
                if (subscription.cancelAtPeriodEnd) R.string.card_resume else R.string.card_stop
            )
            SecondaryButton(label, {
                // Taps are ignored while a request is in flight, so each row has at most one
                // setDeviceRenewal call pending.
                if (saving.value) return@SecondaryButton
                saving.value = true
                failed.value = false
                // The current cancelAtPeriodEnd value is passed as is; the label reads resume when
                // it is true. The callback clears saving and sets failed exactly when ok is false.
                model.setDeviceRenewal(place.id, subscription.cancelAtPeriodEnd) { ok ->
                    saving.value = false
                    failed.value = !ok
                }
            })
        }
    }
}

/** The buy button, which expands into the QR/open-link once a checkout exists. */
@Composable
private fun BuyExtraDevice(offer: ExtraOffer, model: SessionViewModel) {
    val buy by model.deviceBuy.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The TV check runs once for the life of this composable, not on every recomposition.
    val isTv = remember { DeviceInfo.isTelevision(context) }
    val link = buy.link
    // The effect reruns whenever the link or the handover flag changes. It reports to the model
    // only while a link exists and isHandedOver is false.
    LaunchedEffect(link, buy.isHandedOver) {
        if (link != null && !buy.isHandedOver) {
            // On a TV the || short-circuits, so no browser is tried and true is passed. Elsewhere,
            // true is passed only when openInBrowser returns false.
            model.deviceLinkHandedOver(isTv || !openInBrowser(context, link.url))
        }
    }
    val price = formatPrice(offer.amountMinor, offer.currency)
    if (link == null) {
        PrimaryButton(
            text = stringResource(
                if (buy.isBusy) R.string.extra_device_opening else R.string.extra_device_buy,
                price,
            ),
            onClick = { model.startDeviceCheckout() },
            modifier = Modifier.fillMaxWidth(),
        )
        Text(stringResource(R.string.extra_device_hint, price), color = muted,
            style = MaterialTheme.typography.bodySmall)
        // The checkout error is shown only in the no-link state.
        if (buy.error != null) Text(stringResource(R.string.card_error), color = dangerRed)
    } else if (buy.isScanning || isTv) {
        // A TV always gets the QR view once a link exists, even when isScanning is false.
        ScanToPay(link)
        SecondaryButton(stringResource(R.string.card_back), { model.closeDeviceCheckout() })
    } else {
        Text(stringResource(R.string.card_opened), color = muted)
        // This branch is reached only on a non-TV device that is not scanning.
        WaitingForPayment()
        SecondaryButton(stringResource(R.string.card_back), { model.closeDeviceCheckout() })
    }
}
