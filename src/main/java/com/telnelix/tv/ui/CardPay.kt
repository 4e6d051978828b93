/*
 * Renders the card payment part of the account screen, driven by the `cardPay` state that
 * `SessionViewModel` exposes. When no checkout link exists yet, the user picks a plan and the
 * model starts a payment. A link that appears is handed over once: on a phone it goes to the
 * browser, and on a TV, or when no browser takes it, it is drawn here as a QR code. While the user
 * pays elsewhere, a waiting spinner shows. `CardAccountSection` shows an existing subscription
 * with a renewal toggle, and falls back to the checkout when there is no subscription or the card
 * is failing.
 */
package com.telnelix.tv.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telnelix.tv.R
import com.telnelix.tv.data.AccountOverview
import com.telnelix.tv.data.CardPlan
import com.telnelix.tv.data.CheckoutLink
import com.telnelix.tv.data.DeviceInfo
import com.telnelix.tv.domain.cardPlans
import com.telnelix.tv.domain.isCardTrouble
import com.telnelix.tv.domain.qrModules
import com.telnelix.tv.domain.yearlySaving

/**
 * Opens [url] in a browser as a new task. Returns false when no activity can
 * take it or the launch is not allowed.
 */
fun openInBrowser(context: Context, url: String): Boolean =
    try {
        // `FLAG_ACTIVITY_NEW_TASK` is needed because the context may not be an Activity, and
        // starting an activity from a non-Activity context without it throws.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        // True only means the intent was dispatched to some handler, not that the page loaded or
        // that payment began.
        true
    } catch (_: ActivityNotFoundException) {
        // No browser to handle the link.
        false
    } catch (_: SecurityException) {
        // Both failures return false, so `CardPaySection` can fall back to showing the link as a
        // QR code.
        false
    }

/** One big, focusable choice: the plan name and the price on the left, and
 * for the year plan the saving strip on the right. The whole row is one
 * Pressable, so the focus ring wraps both. */
@Composable
private fun PlanChoice(
    plan: CardPlan,
    saving: Int,
    busy: Boolean,
    onPick: () -> Unit,
) {
    // The period is matched as the exact string "YEARLY"; any other value, including a different
    // case, is laid out as a monthly plan.
    val yearly = plan.period == "YEARLY"
    val shape = RoundedCornerShape(16.dp)
    // Presses are dropped while busy instead of disabling the row, so it keeps focus and stays
    // navigable with a remote.
    Pressable(
        onClick = { if (!busy) onPick() },
        focusScale = 1.02f,
        modifier = Modifier.fillMaxWidth(),
    ) { focused ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    width = if (focused) 3.dp else 1.dp,
                    color = if (focused) focusInk else if (yearly) brand else line,
                    shape = shape,
                )
                .padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the text column take all width left over, which pushes the saving
            // strip to the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    text = stringResource(
                        if (yearly) R.string.card_yearly else R.string.card_monthly,
                    ),
                    style = MaterialTheme.typography.labelLarge,
                    color = muted,
                )
                // The number IS the choice, dominant; the period noun is small.
                Text(
                    text = stringResource(
                        if (yearly) R.string.card_per_year else R.string.card_per_month,
                        formatPrice(plan.amountMinor, plan.currency),
                    ),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Black,
                )
            }
            // The same saving value reaches every row, but only the yearly row shows it, and only
            // when positive. It is formatted like `amountMinor`, so it is in minor currency units.
            if (yearly && saving > 0) {
                Text(
                    text = stringResource(
                        R.string.card_save,
                        formatPrice(saving, plan.currency),
                    ),
                    modifier = Modifier
                        .background(brand, RoundedCornerShape(50))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = onBrand,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Shows the checkout link as a QR code beside scan instructions, the link text and a waiting
 * indicator. A blank `shortUrl` falls back to the full `url`, and the chosen string is both
 * encoded and printed.
 */
@Composable
fun ScanToPay(link: CheckoutLink) {
    val target = link.shortUrl.ifBlank { link.url }
    // Keyed on the target, so the module grid is recomputed only when the link text changes, not
    // on every recomposition.
    val modules = remember(target) { qrModules(target) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Dark modules on white, white quiet zone, the scanner needs both.
        Box(
            Modifier
                .background(Color.White, RoundedCornerShape(12.dp))
                .padding(10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(Modifier.size(200.dp)) {
                // The row count sets the module size on both axes, so the grid is taken as square.
                // For example, a 550 px canvas with 25 rows gives 22 px modules.
                val moduleSize = size.width / modules.size
                modules.forEachIndexed { y, row ->
                    row.forEachIndexed { x, dark ->
                        if (dark) {
                            // Only dark modules are drawn; light ones are left as the white box
                            // background.
                            drawRect(
                                color = Color.Black,
                                topLeft = Offset(x * moduleSize, y * moduleSize),
                                size = Size(moduleSize + 0.6f, moduleSize + 0.6f),
                            )
                        }
                    }
                }
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = stringResource(R.string.card_scan_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = stringResource(R.string.card_scan_body),
                style = MaterialTheme.typography.bodyMedium,
                color = muted,
            )
            Text(
                text = stringResource(
                    R.string.card_or_open,
                    target.removePrefix("https://"),
                ),
                style = MaterialTheme.typography.bodySmall,
                color = muted,
                fontFamily = FontFamily.Monospace,
            )
            WaitingForPayment()
        }
    }
}

/** "Waiting for payment" with a quiet spinner. */
@Composable
fun WaitingForPayment() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner uses the brand colour on a dark theme and ink otherwise.
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = if (isDarkTheme) brand else ink,
            strokeWidth = 2.dp,
        )
        Text(
            text = stringResource(R.string.card_waiting),
            style = MaterialTheme.typography.bodySmall,
            color = muted,
        )
    }
}

/**
 * Chooses one of three views from the payment state: plan rows while there is no link, the QR when
 * scanning was asked for or on a TV, and otherwise a waiting message while the browser has the
 * link.
 */
@Composable
fun CardPaySection(
    overview: AccountOverview,
    model: SessionViewModel = viewModel(),
) {
    val billing = overview.billing
    val plans = cardPlans(billing)
    // With no card plans the section renders nothing, so callers can include it unconditionally.
    if (plans.isEmpty()) return
    val pay by model.cardPay.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The TV check runs once and is remembered for as long as this composable stays in
    // composition.
    val onTv = remember { DeviceInfo.isTelevision(context) }

    // A new link is handed over once: on a phone it goes to the browser; the
    // model is told whether it still needs to be shown here (always on a TV,
    // or when no browser took it).
    val link = pay.link
    // Reading `isHandedOver` here makes it an effect key, so the effect reruns when the model
    // records the handover as well as when the link changes.
    val handedOver = pay.isHandedOver
    LaunchedEffect(link, handedOver) {
        // `pay.isHandedOver` is rechecked inside, so a link already handed over is never sent to
        // the browser a second time.
        if (link != null && !pay.isHandedOver) {
            // The argument is true when the link must be shown here. On a TV the `||`
            // short-circuits and the browser is never tried; on a phone it is true only when
            // `openInBrowser` failed.
            model.cardLinkHandedOver(onTv || !openInBrowser(context, link.url))
        }
    }

    // Once a link exists: the QR on a TV or when scanning was asked for;
    // otherwise the browser has it and this screen only waits.
    val showQr = pay.isScanning || (onTv && link != null)

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.card_title),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        // Branch order matters: a null link always shows the plan rows, even if scanning is set.
        when {
            link == null -> {
                // Every plan as one big, focusable row.
                val saving = yearlySaving(plans)
                // Each row starts a payment for its own period; presses while `isBusy` are ignored
                // inside `PlanChoice`.
                plans.forEach { plan ->
                    PlanChoice(
                        plan = plan,
                        saving = saving,
                        busy = pay.isBusy,
                        onPick = { model.startCardPayment(plan.period) },
                    )
                }
                Text(
                    text = stringResource(R.string.card_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = muted,
                )
                // `ALREADY_RUNNING` gets its own message; every other error shows the generic one.
                if (pay.error != null) {
                    Text(
                        text = stringResource(
                            if (pay.error == CardPayError.ALREADY_RUNNING) {
                                R.string.card_running
                            } else {
                                R.string.card_error
                            },
                        ),
                        color = dangerRed,
                    )
                }
            }

            showQr -> {
                // `link` is a local val, so it is smart-cast to non-null here because the first
                // branch took the null case.
                ScanToPay(link)
                // Back leaves the checkout through the model, which decides what state follows.
                SecondaryButton(stringResource(R.string.card_back), model::closeCardPayment)
            }

            else -> {
                Text(
                    text = stringResource(R.string.card_opened),
                    color = muted,
                )
                WaitingForPayment()
                // Back is offered here too, so the user can leave a checkout opened in the
                // browser.
                SecondaryButton(stringResource(R.string.card_back), model::closeCardPayment)
            }
        }
    }
}

/** The card subscription: the plan, the next charge and a button to stop or
 * resume auto-renewal. */
@Composable
fun CardAccountSection(
    overview: AccountOverview,
    model: SessionViewModel = viewModel(),
) {
    val subscription = overview.billing.subscription
    // No subscription means nothing to manage, so the checkout is shown in its place.
    if (subscription == null) {
        // No live subscription: offer the card checkout instead.
        CardPaySection(overview, model)
        return
    }
    // Both flags are per-composition UI state: `working` blocks repeated taps while a change is in
    // flight, and `actionFailed` shows the error. Both reset when the section leaves composition.
    var working by remember { mutableStateOf(false) }
    var actionFailed by remember { mutableStateOf(false) }
    val cycle = stringResource(
        if (subscription.period == "YEARLY") {
            R.string.card_account_yearly
        } else {
            R.string.card_account_monthly
        },
    )
    // A missing `renewsOn` puts an empty string into the end or renew message.
    val date = subscription.renewsOn?.let(::formatDate).orEmpty()
    // A failed card is NOT an active subscription.
    val failing = isCardTrouble(subscription)
    // A failing card is checked first, so it shows the failure text even when the subscription is
    // also set to cancel at period end.
    val nextCharge = when {
        failing -> stringResource(R.string.card_failed)
        subscription.cancelAtPeriodEnd -> stringResource(R.string.card_ends, date)
        else -> stringResource(R.string.card_renews, date)
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.card_account, cycle),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = nextCharge,
            color = if (failing) dangerRed else muted,
        )
        // Stop or resume auto-renewal; ignored while a change is in flight.
        SecondaryButton(
            text = stringResource(
                if (subscription.cancelAtPeriodEnd) {
                    R.string.card_resume
                } else {
                    R.string.card_stop
                },
            ),
            onClick = {
                if (!working) {
                    working = true
                    actionFailed = false
                    // The current `cancelAtPeriodEnd` is passed as is: true when the button reads
                    // resume, false when it reads stop. The callback clears `working`, and a false
                    // result shows the error text.
                    model.setCardRenewal(subscription.cancelAtPeriodEnd) { ok ->
                        working = false
                        actionFailed = !ok
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // The error stays until the next tap clears it, just before the request is sent.
        if (actionFailed) {
            Text(
                text = stringResource(R.string.card_change_error),
                color = dangerRed,
            )
        }
        // A failed card can start a fresh checkout from here.
        if (failing) CardPaySection(overview, model)
    }
}
