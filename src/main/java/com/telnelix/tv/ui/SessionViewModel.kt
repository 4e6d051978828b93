package com.telnelix.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telnelix.tv.data.AccountOverview
import com.telnelix.tv.data.ApiException
import com.telnelix.tv.data.AuthResult
import com.telnelix.tv.data.TvGraph
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

fun authErrorOf(e: Exception): AuthError = when {
    e is ApiException && e.code == "INVALID_CREDENTIALS" -> AuthError.INVALID_CREDENTIALS
    e is ApiException && e.code == "TV_EMAIL_TAKEN" -> AuthError.EMAIL_TAKEN
    e is ApiException && e.code == "RATE_LIMITED" -> AuthError.RATE_LIMITED
    // Known codes are checked first, so a 400 with one of them keeps its specific error.
    e is ApiException && e.status == 400 -> AuthError.INVALID_INPUT
    e is ApiException -> AuthError.UNKNOWN
    // A non-API IOException counts as a network failure.
    e is IOException -> AuthError.NETWORK
    else -> AuthError.UNKNOWN
}

fun cardPayErrorOf(e: Exception): CardPayError = when {
    // Only this code is told apart. Other API errors become UNKNOWN.
    e is ApiException && e.code == "BILLING_ALREADY_SUBSCRIBED" -> CardPayError.ALREADY_RUNNING
    e is ApiException -> CardPayError.UNKNOWN
    e is IOException -> CardPayError.NETWORK
    else -> CardPayError.UNKNOWN
}

/**
 * Owns the session: signing in, the account overview, account actions and the
 * card and device payment dialogs.
 */
class SessionViewModel(application: Application) : AndroidViewModel(application) {
    private val graph = TvGraph.get(application)

    /**
     * A stored token means init will load the account, so the screen starts in Loading rather than
     * SignedOut.
     */
    private val _session =
        MutableStateFlow<SessionState>(
            if (graph.token == null) SessionState.SignedOut else SessionState.Loading,
        )
    val session: StateFlow<SessionState> = _session.asStateFlow()

    private val _form = MutableStateFlow(AuthFormState())
    val form: StateFlow<AuthFormState> = _form.asStateFlow()

    // Account polling while not entitled, and the payment watch: every 4 s for up to 15 minutes.
    private companion object {
        // Account poll period: 20 s between reloads while access is off.
        const val POLL_MS = 20_000L
        const val WATCH_PAYMENT_EVERY_MS = 4_000L
        // 15 × 60_000 = 900_000 ms; at one check per 4 s that is at most about 225 reloads.
        const val WATCH_PAYMENT_FOR_MS = 15 * 60_000L
    }

    fun refresh() {
        if (graph.token == null) return
        viewModelScope.launch {
            try {
                show(graph.api.me())
            } catch (exception: CancellationException) {
                // CancellationException must be rethrown before the broader catches so cancelling
                // the scope is not swallowed.
                throw exception
            } catch (exception: ApiException) {
                // Auth problems are handled by the graph.authProblems collector.
            } catch (exception: IOException) {
                // Without network, only the first load turns into Offline.
                if (_session.value == SessionState.Loading) _session.value = SessionState.Offline
            }
        }
    }

    fun signIn(email: String, password: String) = authenticate { graph.api.login(email, password) }

    fun register(email: String, password: String) =
        authenticate { graph.api.register(email, password) }

    fun clearFormError() {
        _form.value = _form.value.copy(error = null)
    }

    private fun authenticate(call: suspend () -> AuthResult) {
        if (_form.value.isBusy) return

        _form.value = AuthFormState(isBusy = true)
        viewModelScope.launch {
            try {
                val result = call()
                // The token is stored before show(), because refresh() and the polling it may
                // start return early without a token.
                graph.saveToken(result.token)
                _form.value = AuthFormState()
                show(result.overview())
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                _form.value = AuthFormState(error = authErrorOf(exception))
            }
        }
    }

    /** Publishes the overview and starts or stops polling depending on access. */
    private suspend fun show(overview: AccountOverview) {
        // Read before the state is replaced below, so it reflects the previous overview.
        val hadEntitledFacts = (_session.value as? SessionState.SignedIn)?.overview?.access?.entitled == true
        _session.value = SessionState.SignedIn(overview)
        if (overview.access.entitled) {
            pollJob?.cancel()
            // Favorites are loaded only when access turns on.
            if (!hadEntitledFacts) graph.favorites.load()
        } else {
            startPolling()
        }
    }

    /** Polls the account while access is not granted. */
    private var pollJob: Job? = null

    private fun startPolling() {
        // Only one poll loop runs; later non-entitled overviews keep the existing one.
        if (pollJob?.isActive == true) return

        pollJob = viewModelScope.launch {
            while (true) {
                // The wait comes first, so the first poll reload runs 20 s after polling starts.
                // Each refresh() is its own coroutine, so cancelling pollJob does not stop a
                // reload already in flight.
                delay(POLL_MS)
                refresh()
            }
        }
    }

    // The local sign-out happens whether or not the server call succeeds.
    fun signOut() {
        viewModelScope.launch {
            try {
                graph.api.logout()
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
            }
            // Runs whether logout returned or failed with a non-cancellation error.
            signOutLocally()
        }
    }

    /** Deletes the account and signs out; reports null on success or the error. */
    fun deleteAccount(
        password: String,
        onResult: (AuthError?) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                graph.api.deleteAccount(password)
                // The local session is cleared before the caller hears of success.
                signOutLocally()
                onResult(null)
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                onResult(authErrorOf(exception))
            }
        }
    }

    /** Removes a device from the account and reports whether it worked. */
    fun removeDevice(
        id: String,
        onResult: (Boolean) -> Unit,
    ) {
        // Taken before the call, while the overview still lists the device and its current flag.
        val removesThisDevice =
            (_session.value as? SessionState.SignedIn)?.overview?.devices?.list?.any { it.id == id && it.current } == true

        viewModelScope.launch {
            try {
                graph.api.removeDevice(id)
                // Removing this TV ends the local session; otherwise the account is reloaded.
                if (removesThisDevice) signOutLocally() else show(graph.api.me())
                onResult(true)
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                onResult(false)
            }
        }
    }

    fun setAdultPin(
        password: String,
        pin: String,
        onResult: (AuthError?) -> Unit,
    ) = adultCall(onResult) { graph.api.setAdultPin(password, pin) }

    fun removeAdultPin(
        password: String,
        onResult: (AuthError?) -> Unit,
    ) = adultCall(onResult) { graph.api.removeAdultPin(password) }

    /** Runs an adult-PIN call, then reloads the account. */
    private fun adultCall(
        onResult: (AuthError?) -> Unit,
        call: suspend () -> Unit,
    ) {
        viewModelScope.launch {
            try {
                call()
                // The account is reloaded before reporting, so the PIN state shown matches the
                // server.
                show(graph.api.me())
                onResult(null)
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                onResult(authErrorOf(exception))
            }
        }
    }

    // ---------- Payment --------------------------------------------------------------

    /** Each payment surface gets its own state. */
    private val _cardPay = MutableStateFlow(CardPayState())
    val cardPay: StateFlow<CardPayState> = _cardPay.asStateFlow()

    private val _deviceBuy = MutableStateFlow(CardPayState())
    val deviceBuy: StateFlow<CardPayState> = _deviceBuy.asStateFlow()

    init {
        // Keep this block below _cardPay and _deviceBuy: initializers run in order, and the
        // collector can reach signOutLocally, which writes both. Codes not listed are ignored.
        if (graph.token != null) refresh()
        viewModelScope.launch {
            graph.authProblems.collect { problem ->
                when (problem.code) {
                    "TV_SUBSCRIPTION_REQUIRED" -> refresh()
                    "TV_SESSION_REQUIRED" -> signOutLocally()
                    "TV_ACCOUNT_DISABLED" -> signOutLocally()
                    "TV_SESSION_INVALID" -> signOutLocally()
                    "TV_DEVICE_LIMIT" -> refresh()
                }
            }
        }
    }

    /** A second tap while a checkout is starting is ignored. Reset when the dialog closes. */
    fun startCardPayment(period: String) {
        if (_cardPay.value.isBusy) return
        // Replacing the whole state also drops an earlier error or link.
        _cardPay.value = CardPayState(isBusy = true)
        viewModelScope.launch {
            try {
                _cardPay.value = CardPayState(isBusy = false, link = graph.api.billingCheckout(period))
                // watchPayment starts its own job, so this coroutine finishes here.
                watchPayment(_cardPay)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // The error state is not busy, so the button can retry.
                _cardPay.value = CardPayState(error = cardPayErrorOf(exception))
            }
        }
    }

    /** Marks the checkout link as handed over to the phone. */
    fun cardLinkHandedOver(isScanning: Boolean) {
        _cardPay.value = _cardPay.value.copy(isHandedOver = true, isScanning = isScanning)
    }

    fun closeCardPayment() {
        // Clears isBusy, so the next open can start a checkout.
        _cardPay.value = CardPayState()
    }

    /** Same gate as the card button: a second tap while busy is ignored. */
    fun startDeviceCheckout() {
        if (_deviceBuy.value.isBusy) return
        _deviceBuy.value = CardPayState(isBusy = true)
        viewModelScope.launch {
            try {
                _deviceBuy.value = CardPayState(isBusy = false, link = graph.api.deviceCheckout())
                watchPayment(_deviceBuy)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                _deviceBuy.value = CardPayState(error = cardPayErrorOf(exception))
            }
        }
    }

    fun deviceLinkHandedOver(isScanning: Boolean) {
        _deviceBuy.value = _deviceBuy.value.copy(isHandedOver = true, isScanning = isScanning)
    }

    fun closeDeviceCheckout() {
        _deviceBuy.value = CardPayState()
    }

    /** Switches renewal for an extra device and reports whether it worked. */
    fun setDeviceRenewal(
        id: String,
        renew: Boolean,
        onResult: (Boolean) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                show(graph.api.deviceRenewal(id, renew))
                onResult(true)
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                onResult(false)
            }
        }
    }

    /** Resumes or cancels the card subscription and reports whether it worked. */
    fun setCardRenewal(
        renew: Boolean,
        onResult: (Boolean) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                show(if (renew) graph.api.billingResume() else graph.api.billingCancel())
                onResult(true)
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                onResult(false)
            }
        }
    }

    /**
     * A fingerprint of the paid-until dates, or null without an overview. Extra devices
     * are included so that a device purchase also counts as a change.
     */
    private fun paymentMark(): String? {
        val overview = (_session.value as? SessionState.SignedIn)?.overview ?: return null
        // With extras a@X and b@Y and access paid until P, the mark is "P|a@X,b@Y"; with no extras
        // it is "P|". A null date is written as "null".
        val extras = overview.devices.extra.joinToString(",") { "${it.id}@${it.paidUntil}" }
        return "${overview.access.paidUntil}|$extras"
    }

    /** At most one payment watch is alive; a new one cancels the previous. */
    private var paymentWatch: Job? = null

    /** Reloads the account until the payment mark changes, then closes the dialog. */
    private fun watchPayment(dialog: MutableStateFlow<CardPayState>) {
        // The baseline is taken before the first reload. With no overview it is null, so the first
        // signed-in overview already counts as a change.
        val before = paymentMark()
        paymentWatch?.cancel()
        paymentWatch = viewModelScope.launch {
            val deadline = System.currentTimeMillis() + WATCH_PAYMENT_FOR_MS

            while (System.currentTimeMillis() < deadline) {
                // The wait comes first, so the first check runs 4 s after the link is shown.
                delay(WATCH_PAYMENT_EVERY_MS)
                try {
                    show(graph.api.me())
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    // A failed check just waits for the next one.
                }
                // Checked even after a failed reload, against the mark from before the checkout.
                if (paymentMark() != before) {
                    dialog.value = CardPayState()
                    return@launch
                }
            }
        }
    }

    /** Clears all local session state without calling the server. */
    private fun signOutLocally() {
        // Both background jobs are cancelled first, so neither can publish a SignedIn overview
        // after the SignedOut below.
        paymentWatch?.cancel()
        _cardPay.value = CardPayState()
        _deviceBuy.value = CardPayState()
        pollJob?.cancel()
        // With no token, refresh() becomes a no-op.
        graph.saveToken(null)
        graph.favorites.clear()
        graph.radio.stop()
        _form.value = AuthFormState()
        // Set last, so observers see SignedOut only after all other state is cleared.
        _session.value = SessionState.SignedOut
    }
}
