/*
 * Account-flow screens for Jetpack Compose, plus two text helpers that format prices and dates.
 * The offline and paywall screens lay themselves out inside CenteredPage. The paywall and the
 * account dialog read everything they show from an AccountOverview and report user actions only
 * through the callbacks they are given. The account dialog keeps its own remembered state
 * (deleting, password, error, busy) and uses it to switch between the settings view and a
 * password-confirmed delete view. The delete request completes through a callback that resets busy
 * and shows the returned AuthError, if any.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R
import com.telnelix.tv.data.AccountOverview
import com.telnelix.tv.data.PaymentInfo
import com.telnelix.tv.domain.cardPlans
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** Localized price display, e.g. 2499 + "EUR" → "24,99 €" (locale decides the separator). */
fun formatPrice(amountMinor: Int, currency: String): String {
    // The amount is divided by 100 and printed with the device locale's decimal separator, always
    // with two decimals, so 5 gives "0.05" or "0,05".
    val amount = String.format(Locale.getDefault(), "%.2f", amountMinor / 100.0)
    // Currency matching ignores case, so "eur" also gets the € suffix. Any other code is appended
    // as given, e.g. 1200 with "usd" gives "12.00 usd".
    return when (currency.uppercase()) {
        "EUR" -> "$amount €"
        "GBP" -> "£$amount"
        else -> "$amount $currency"
    }
}

/**
 * Converts an ISO-8601 instant to a medium-length localized date in the device's time zone, so
 * near midnight the shown day can differ from the UTC day.
 */
fun formatDate(iso: String): String {
    // Instant.parse needs a full timestamp with a zone or offset. A date-only string throws here
    // and falls through to the catch.
    return try {
        val instant = Instant.parse(iso)
        val date = instant.atZone(ZoneId.systemDefault()).toLocalDate()
        date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    } catch (e: Throwable) {
        // When parsing fails, the raw input is shown unchanged instead of an error.
        iso
    }
}

/** Scrollable page with a width-limited column centered at the top of the screen. */
@Composable
fun CenteredPage(content: @Composable () -> Unit) {
    // The background is applied before the insets padding so the screen colour also fills behind
    // the system bars. The insets are applied before verticalScroll so the padding stays fixed
    // while the content scrolls.
    Box(
        Modifier
            .fillMaxSize()
            .background(screen)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn(max = 520.dp) followed by fillMaxWidth makes the column fill narrow screens and
        // stop at 520dp on wide ones, where the Box's TopCenter alignment centres it.
        Column(
            Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            content()
        }
    }
}

/** Loading state shown while the account is being checked. */
@Composable
fun CheckingScreen() {
    Box(
        Modifier
            .fillMaxSize()
            .background(screen),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The spinner colour follows isDarkTheme, using brand on dark themes and ink on light
            // ones.
            CircularProgressIndicator(color = if (isDarkTheme) brand else ink)
            Text(stringResource(R.string.checking_account), color = muted)
        }
    }
}

/**
 * Offline fallback page whose two buttons pass onRetry and onSignOut straight through, with no
 * state of its own.
 */
@Composable
fun OfflineScreen(onRetry: () -> Unit, onSignOut: () -> Unit) {
    CenteredPage {
        Brandmark()
        Spacer(Modifier.height(12.dp))
        Text(
            stringResource(R.string.offline_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(stringResource(R.string.offline_body), color = muted)
        PrimaryButton(stringResource(R.string.retry), onRetry, Modifier.fillMaxWidth())
        SecondaryButton(stringResource(R.string.sign_out), onSignOut, Modifier.fillMaxWidth())
    }
}

/**
 * Label/value row whose value sits in a SelectionContainer so the user can select and copy it.
 * monospace is used for codes such as IBAN, BIC and the account reference.
 */
@Composable
private fun InfoLine(label: String, value: String, monospace: Boolean = false) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = muted)
        SelectionContainer {
            Text(
                value,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default,
            )
        }
    }
}

@Composable
private fun PaymentDetails(payment: PaymentInfo) {
    Text(stringResource(R.string.pay_how), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
    // isBlank also treats whitespace-only as missing. In that case only the warning is shown and
    // the early return skips the beneficiary, BIC and reference.
    if (payment.iban.isBlank()) {
        Text(stringResource(R.string.pay_missing), color = dangerRed)
        return
    }
    // Beneficiary and BIC are optional and left out when blank. The IBAN is always shown once this
    // point is reached.
    if (payment.beneficiary.isNotBlank()) {
        InfoLine(stringResource(R.string.pay_beneficiary), payment.beneficiary)
    }
    InfoLine(stringResource(R.string.pay_iban), payment.iban, monospace = true)
    if (payment.bic.isNotBlank()) {
        InfoLine(stringResource(R.string.pay_bic), payment.bic, monospace = true)
    }
    // The payment reference, highlighted with an underline.
    Column(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.pay_reference), style = MaterialTheme.typography.labelMedium, color = muted)
        SelectionContainer {
            // The reference is not checked for blank and is drawn larger and bolder than the other
            // payment lines.
            Text(
                payment.reference,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .underline(brand, 4.dp, 48.dp)
                    .padding(bottom = 10.dp),
            )
        }
    }
}

/** Shown when the account exists but isn't paid up: instructions + a recheck button. */
@Composable
fun PaywallScreen(overview: AccountOverview, onCheck: () -> Unit, onSignOut: () -> Unit) {
    // Only "EXPIRED" and "STOPPED" get their own explanation. Every other state value, including
    // unknown ones, shows the pay_state_new text.
    val stateText = when (overview.access.state) {
        "EXPIRED" -> R.string.pay_state_expired
        "STOPPED" -> R.string.pay_state_stopped
        else -> R.string.pay_state_new
    }
    CenteredPage {
        Brandmark()
        Spacer(Modifier.height(12.dp))
        Text(
            stringResource(R.string.pay_title),
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(stringResource(stateText), color = muted)
        // The plan price is pre-formatted by formatPrice and inserted as the argument of the
        // pay_price string resource.
        Text(
            stringResource(R.string.pay_price, formatPrice(overview.plan.amountMinor, overview.plan.currency)),
            style = MaterialTheme.typography.displaySmall,
            fontWeight = FontWeight.Black,
        )

        // Card top-up offer, hidden when there are no card plans.
        if (cardPlans(overview.billing).isNotEmpty()) {
            // This block (divider, card section and the "or transfer" hint) appears only when
            // cardPlans yields at least one plan for this billing data.
            HorizontalDivider(color = line)
            CardPaySection(overview)
            Text(stringResource(R.string.card_or_transfer), color = muted, style = MaterialTheme.typography.labelLarge)
        }

        HorizontalDivider(color = line)
        // Bank transfer details are always shown, with or without card plans.
        PaymentDetails(overview.payment)
        Text(stringResource(R.string.pay_after), color = muted, style = MaterialTheme.typography.bodySmall)

        PrimaryButton(stringResource(R.string.pay_check), onCheck, Modifier.fillMaxWidth())
        SecondaryButton(stringResource(R.string.sign_out), onSignOut, Modifier.fillMaxWidth())
        // The signed-in account's email.
        Text(overview.account.email, color = muted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Full-screen account sheet. When deleting is false it shows account info, card/subscription,
 * adult PIN and device sections. When deleting is true the body is replaced by a password prompt
 * that confirms account deletion.
 */
@Composable
fun AccountDialog(
    overview: AccountOverview,
    onSignOut: () -> Unit,
    onDelete: (password: String, onError: (AuthError?) -> Unit) -> Unit,
    onSetAdultPin: (old: String, new: String, onError: (AuthError?) -> Unit) -> Unit,
    onRemoveAdultPin: (pin: String, onError: (AuthError?) -> Unit) -> Unit,
    onRemoveDevice: (id: String, onResult: (ok: Boolean) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    // These values are remembered across recompositions only while the dialog stays in the
    // composition. Closing the sheet and opening it again starts with deleting false and an empty
    // password.
    var deleting by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<AuthError?>(null) }
    var busy by remember { mutableStateOf(false) }

    FullScreenSheet(stringResource(R.string.account_title), onDismiss) {
        Column(
            Modifier
                .widthIn(max = 520.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            InfoLine(stringResource(R.string.auth_email), overview.account.email)
            InfoLine(stringResource(R.string.account_reference), overview.account.code, monospace = true)
            // The paid-until line is shown only when paidUntil is non-null, and its text goes
            // through formatDate.
            overview.access.paidUntil?.let { until ->
                Text(
                    stringResource(R.string.account_paid_until, formatDate(until)),
                    color = muted,
                )
            }

            if (!deleting) {
                // Card top-ups and subscription management.
                if (overview.billing.subscription != null || cardPlans(overview.billing).isNotEmpty()) {
                    // Card management appears when a subscription exists or card plans are
                    // available, so an existing subscription stays reachable even with no plans
                    // left.
                    HorizontalDivider(color = line)
                    CardAccountSection(overview)
                }

                HorizontalDivider(color = line)
                AdultSettings(
                    enabled = overview.adult.hasPin,
                    onSetPin = onSetAdultPin,
                    onRemovePin = onRemoveAdultPin,
                )

                HorizontalDivider(color = line)
                // The device sections and their closing divider are skipped together when the list
                // is empty, which avoids two dividers in a row.
                if (overview.devices.list.isNotEmpty()) {
                    DevicesSection(overview.devices, onRemoveDevice)
                    ExtraDevicesSection(overview.devices)

                    HorizontalDivider(color = line)
                }

                SecondaryButton(stringResource(R.string.sign_out), onSignOut, Modifier.fillMaxWidth())
                // This only switches to the confirmation view. Nothing is deleted until the
                // confirm button is pressed with a password.
                SecondaryButton(stringResource(R.string.account_delete), { deleting = true }, Modifier.fillMaxWidth())
                SecondaryButton(stringResource(R.string.close), onDismiss, Modifier.fillMaxWidth())
            } else {
                Text(stringResource(R.string.account_delete_body), color = muted)
                // Each keystroke clears the previous error, so a stale message does not stay next
                // to a new attempt.
                AppTextField(
                    value = password,
                    onValueChange = {
                        password = it
                        error = null
                    },
                    label = stringResource(R.string.auth_password),
                    password = true,
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                )
                error?.let { Text(stringResource(authErrorText(it)), color = dangerRed) }
                PrimaryButton(
                    stringResource(R.string.account_delete_go),
                    {
                        // busy is set before the request so the button shows its busy state. The
                        // callback clears it and stores the result, where null means no error to
                        // show.
                        busy = true
                        onDelete(password) {
                            busy = false
                            error = it
                        }
                    },
                    Modifier.fillMaxWidth(),
                    isBusy = busy,
                )
                // Cancel only leaves the delete view. password and error are kept, so entering
                // delete mode again shows the earlier input.
                SecondaryButton(stringResource(R.string.cancel), { deleting = false }, Modifier.fillMaxWidth())
            }
        }
    }
}
