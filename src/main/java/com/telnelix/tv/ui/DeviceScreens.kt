package com.telnelix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telnelix.tv.R
import com.telnelix.tv.data.AccountOverview
import com.telnelix.tv.data.Devices
import com.telnelix.tv.data.TvDevice

/**
 * Used only by DeviceLimitScreen when the overview reports no positive limit.
 */
private const val DEFAULT_MAX_DEVICES = 2

// Human label per device kind.
private fun kindName(kind: String?) =
    when (kind) {
        "android" -> R.string.device_kind_android
        "tv" -> R.string.device_kind_tv
        "tvbox" -> R.string.device_kind_tvbox
        "pc" -> R.string.device_kind_pc
        "phone" -> R.string.device_kind_phone
        else -> R.string.device_kind_other
    }

// One row: device identity and status lines on the left, a Remove / Removing…
// button on the right (except for the device currently signed in).
@Composable
private fun DeviceRow(
    device: TvDevice,
    max: Int,
    onRemove: (String, (Boolean) -> Unit) -> Unit,
) {
    // Keyed by device id so a row slot reused for a different device after a removal starts fresh
    // instead of inheriting another device's Removing… or failure state.
    var removing by remember(device.id) { mutableStateOf(false) }
    var failed by remember(device.id) { mutableStateOf(false) }

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Blank names count as unnamed, so the row leads with the kind instead of an empty
            // title.
            val custom = device.name?.takeIf { it.isNotBlank() }
            // A custom name leads alone and the kind then appears in the meta
            // line; unnamed devices lead with their kind.
            Text(
                custom ?: stringResource(kindName(device.kind)),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Parts are joined with " · "; if there is no custom name, the device is not current
            // and lastUsedAt is blank, the line is an empty string.
            val meta =
                buildList {
                    if (custom != null) add(stringResource(kindName(device.kind)))
                    if (device.current) add(stringResource(R.string.devices_this))
                    if (device.lastUsedAt.isNotBlank()) {
                        add(stringResource(R.string.devices_last_used, formatDate(device.lastUsedAt)))
                    }
                }.joinToString(" · ")
            Text(meta, color = muted, style = MaterialTheme.typography.bodySmall)
            // Over-cap device: say exactly what is happening instead of a blank row.
            if (!device.allowed) {
                Text(
                    stringResource(R.string.devices_blocked, max),
                    color = dangerRed,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (failed) {
                // Remove call failed — say so instead of silently no-op'ing.
                Text(
                    stringResource(R.string.devices_remove_failed),
                    color = dangerRed,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The signed-in device can't remove itself; keep it visible but inert.
        if (!device.current) {
            SecondaryButton(
                text = stringResource(if (removing) R.string.devices_removing else R.string.devices_remove),
                onClick = {
                    // Ignore taps while a call is in flight and show progress.
                    if (!removing) {
                        removing = true
                        // A retry clears the previous failure message before the new attempt.
                        failed = false
                        // The callback must be invoked exactly once per call; if it never runs,
                        // removing stays true and the button stays stuck on Removing… and ignores
                        // taps.
                        onRemove(device.id) { ok ->
                            removing = false
                            failed = !ok
                        }
                    }
                },
            )
        }
    }
}

// List of signed-in devices with remove buttons; hidden entirely when there is
// no known limit (max <= 0) or the list is empty.
@Composable
fun DevicesSection(
    devices: Devices,
    onRemove: (String, (Boolean) -> Unit) -> Unit,
) {
    // Nothing is drawn, not even the title, when the limit is unknown or there are no devices.
    if (devices.max <= 0 || devices.list.isEmpty()) return
    // Only allowed devices count toward the limit, so with three devices, one blocked, and max 2
    // the count reads 2 against 2.
    val used = devices.list.count { it.allowed }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            stringResource(R.string.devices_title),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            stringResource(R.string.devices_count, used, devices.max),
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
        devices.list.forEach { device ->
            DeviceRow(device = device, max = devices.max, onRemove = onRemove)
        }
    }
}

// Shown when the account is on too many devices. Lists every signed-in device
// with a Remove button and offers the paid-extra-device upsell.
@Composable
fun DeviceLimitScreen(
    overview: AccountOverview,
    onRemove: (String, (Boolean) -> Unit) -> Unit,
    onCheck: () -> Unit,
    onSignOut: () -> Unit,
) {
    // A zero or negative limit falls back to DEFAULT_MAX_DEVICES so the title never states a limit
    // of 0. DevicesSection still checks the raw max, so in that case the device list itself stays
    // hidden.
    val max = overview.devices.max.takeIf { it > 0 } ?: DEFAULT_MAX_DEVICES
    CenteredPage {
        Brandmark()
        Spacer(Modifier.height(12.dp))
        Text(
            stringResource(R.string.device_limit_title, max),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Black,
        )
        Text(stringResource(R.string.device_limit_body, max), color = muted)

        // Upsell first, then the device list from the overview, then the
        // extra-device section and the recovery actions.
        val offer = overview.devices.extraOffer
        // The price line appears only when an offer is available; the other texts do not depend on
        // it.
        if (offer.available) {
            Text(
                stringResource(R.string.device_limit_buy, formatPrice(offer.amountMinor, offer.currency)),
                color = muted,
            )
        }
        HorizontalDivider(color = line)
        DevicesSection(devices = overview.devices, onRemove = onRemove)

        ExtraDevicesSection(devices = overview.devices)

        Text(stringResource(R.string.device_limit_after), color = muted, style = MaterialTheme.typography.bodySmall)
        PrimaryButton(stringResource(R.string.pay_check), onCheck, Modifier.fillMaxWidth())
        SecondaryButton(stringResource(R.string.sign_out), onSignOut, Modifier.fillMaxWidth())
        Text(overview.account.email, color = muted, style = MaterialTheme.typography.bodySmall)
    }
}
