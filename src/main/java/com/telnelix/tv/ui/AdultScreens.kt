/*
 * Compose screens for adult mode: a full-screen PIN prompt that unlocks it, and a settings section
 * that sets, changes or removes the PIN. Both keep their input, error and busy flags in remembered
 * state. Both hand the real work to callbacks supplied by the caller, which report back through a
 * result lambda where null means success. Every PIN keystroke passes through pinInput before it is
 * stored, and isValidPin must accept the PIN before any set or unlock request is sent.
 */
package com.telnelix.tv.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R
import com.telnelix.tv.domain.isValidPin
import com.telnelix.tv.domain.pinInput

/** Which adult-PIN edit is in progress, if any. */
private enum class AdultEdit { NONE, SET, REMOVE }

/** Adult-mode mapping AdultError -> message string. */
@StringRes
internal fun adultErrorText(error: AdultError): Int = when (error) {
    // Each AdultError maps to one string resource. This when is an expression with no else branch,
    // so adding an enum constant will not compile until it gets a message here.
    AdultError.INVALID_PIN -> R.string.adult_pin_invalid
    AdultError.LOCKED -> R.string.adult_locked
    AdultError.WRONG_PIN -> R.string.adult_pin_wrong
    AdultError.NETWORK -> R.string.err_network
    AdultError.UNKNOWN -> R.string.err_unknown
}

/** PIN sheet for adult mode. onUnlock(pin, onResult) -> null = open, else error. */
@Composable
fun AdultPinSheet(onUnlock: (String, (AdultError?) -> Unit) -> Unit, onDismiss: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<AdultError?>(null) }
    var busy by remember { mutableStateOf(false) }
    // The Done key and the open button share this lambda. An invalid PIN only sets the error and
    // never calls onUnlock. While busy, a repeated submit is ignored, so only one unlock request
    // runs at a time. The trailing Unit gives the lambda the () -> Unit type that onDone and
    // onClick expect.
    val submit = {
        if (!isValidPin(pin)) error = AdultError.INVALID_PIN
        else if (!busy) {
            busy = true
            // The result clears busy and shows the error. On failure the PIN is emptied so it must
            // be retyped. On success only the error is cleared, and closing the sheet is left to
            // the caller.
            onUnlock(pin) { err -> busy = false; error = err; if (err != null) pin = "" }
        }
        Unit
    }
    FullScreenSheet(stringResource(R.string.adult_title), onDismiss) {
        Column(
            Modifier.widthIn(max = 420.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start
        ) {
            Text(stringResource(R.string.adult_prompt), color = Muted)
            // Editing the PIN clears any shown error, so a stale message never sits next to new
            // input.
            AppTextField(
                pin, { pin = pinInput(it); error = null }, stringResource(R.string.adult_pin),
                password = true,
                keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done, onDone = submit
            )
            error?.let { Text(stringResource(adultErrorText(it)), color = DangerRed) }
            PrimaryButton(
                stringResource(R.string.adult_open), onClick = submit, modifier = Modifier.fillMaxWidth(),
                isBusy = busy
            )
            SecondaryButton(stringResource(R.string.cancel), onClick = onDismiss, modifier = Modifier.fillMaxWidth())
        }
    }
}

/** Adult-mode settings section (configure on/off). */
@Composable
fun AdultSettings(
    enabled: Boolean,
    onSetPin: (current: String, newPin: String, (AuthError?) -> Unit) -> Unit,
    onRemovePin: (current: String, (AuthError?) -> Unit) -> Unit
) {
    // Chooses which controls the section shows: idle buttons, the set/change form, or the remove
    // form.
    var edit by remember { mutableStateOf(AdultEdit.NONE) }
    var currentPin by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    var repeatPin by remember { mutableStateOf("") }
    // Holds a string resource id from local PIN checks, kept apart from authError, which comes
    // from the caller's callback.
    var pinError by remember { mutableStateOf<Int?>(null) }
    var authError by remember { mutableStateOf<AuthError?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Switching modes clears every field and error, so PINs or a password typed in one form never
    // carry into the next.
    fun reset(next: AdultEdit) {
        edit = next; currentPin = ""; newPin = ""; repeatPin = ""; pinError = null; authError = null
    }
    // Shared by set and remove. On success it returns to NONE with the fields cleared. On failure
    // it stays in the same form, keeps the input and shows the auth error.
    val onResult: (AuthError?) -> Unit = { err ->
        busy = false; authError = err; if (err == null) reset(AdultEdit.NONE)
    }

    Text(stringResource(R.string.adult_title), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
    Text(stringResource(if (enabled) R.string.adult_on else R.string.adult_off), color = Muted)

    when (edit) {
        AdultEdit.NONE -> {
            // Both labels open the same SET form; only the wording depends on whether adult mode
            // is already enabled.
            SecondaryButton(
                stringResource(if (enabled) R.string.adult_change else R.string.adult_enable),
                onClick = { reset(AdultEdit.SET) }, modifier = Modifier.fillMaxWidth()
            )
            if (enabled) {
                SecondaryButton(
                    stringResource(R.string.adult_disable), onClick = { reset(AdultEdit.REMOVE) },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        AdultEdit.SET -> {
            AppTextField(newPin, { newPin = pinInput(it); pinError = null }, stringResource(R.string.adult_new_pin), password = true, keyboardType = KeyboardType.NumberPassword)
            AppTextField(repeatPin, { repeatPin = pinInput(it); pinError = null }, stringResource(R.string.adult_repeat_pin), password = true, keyboardType = KeyboardType.NumberPassword)
            // The account password is sent as the current credential, and typing in it clears the
            // last auth error.
            PasswordConfirm(currentPin) { currentPin = it; authError = null }
            pinError?.let { Text(stringResource(it), color = DangerRed) }
            authError?.let { Text(stringResource(authErrorText(it)), color = DangerRed) }
            PrimaryButton(stringResource(R.string.adult_save), onClick = {
                pinError = when {
                    // The PIN's validity is checked before the match. For example, a valid new PIN
                    // with a different repeat gives adult_pins_differ. Only when both checks pass
                    // does busy turn on and onSetPin run.
                    !isValidPin(newPin) -> R.string.adult_pin_invalid
                    newPin != repeatPin -> R.string.adult_pins_differ
                    else -> null
                }
                if (pinError == null) { busy = true; onSetPin(currentPin, newPin, onResult) }
            }, modifier = Modifier.fillMaxWidth(), isBusy = busy)
            SecondaryButton(stringResource(R.string.cancel), onClick = { reset(AdultEdit.NONE) }, modifier = Modifier.fillMaxWidth())
        }
        AdultEdit.REMOVE -> {
            PasswordConfirm(currentPin) { currentPin = it; authError = null }
            authError?.let { Text(stringResource(authErrorText(it)), color = DangerRed) }
            // Removal has no local check: the password goes straight to onRemovePin, and any
            // rejection comes back through onResult.
            PrimaryButton(stringResource(R.string.adult_disable_go), onClick = {
                busy = true; onRemovePin(currentPin, onResult)
            }, modifier = Modifier.fillMaxWidth(), isBusy = busy)
            SecondaryButton(stringResource(R.string.cancel), onClick = { reset(AdultEdit.NONE) }, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Stateless helper that shows a hint and a password field; the caller owns the value and decides
 * what a change clears.
 */
@Composable
private fun PasswordConfirm(value: String, onChange: (String) -> Unit) {
    Text(stringResource(R.string.adult_confirm_password), color = Muted, style = MaterialTheme.typography.bodySmall)
    AppTextField(
        value, onChange, stringResource(R.string.auth_password), password = true,
        keyboardType = KeyboardType.Password, imeAction = ImeAction.Done
    )
}
