/*
 * Renders the sign-in and registration screen and maps authentication error codes to string
 * resources. AuthScreen keeps the mode flag, email and password in saveable local state and passes
 * them to onSignIn or onRegister through one submit lambda, which both the main button and the
 * keyboard Done action use. Busy and error state come in through AuthFormState. Every text edit
 * and every mode toggle calls onClearError, so a shown error goes away as soon as the user changes
 * anything. AppTextField gives both inputs the same single-line, transparent-background look.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R

val DangerRed = Color(0xFFD64545)
/**
 * Both properties would compile to a getter named getDangerRed, so the JvmName gives this one a
 * different JVM getter name to avoid a signature clash.
 */
@get:JvmName("dangerRedColor")
val dangerRed = DangerRed

/**
 * The when has no else branch, so any new AuthError case must get a string mapping here before
 * this compiles.
 */
fun authErrorText(error: AuthError): Int = when (error) {
    AuthError.INVALID_CREDENTIALS -> R.string.err_invalid_credentials
    AuthError.EMAIL_TAKEN -> R.string.err_email_taken
    AuthError.INVALID_INPUT -> R.string.err_invalid_input
    AuthError.RATE_LIMITED -> R.string.err_rate_limited
    AuthError.NETWORK -> R.string.err_network
    AuthError.UNKNOWN -> R.string.err_unknown
}

/** Shared text field style so every text box looks identical. */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    onDone: () -> Unit = {},
) {
    // The password flag only masks what is drawn, and the value passed back stays plain text. Only
    // onDone is handled, so the Next action keeps its default behaviour of moving focus to the
    // next field.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        colors = TextFieldDefaults.colors(
            focusedTextColor = ink,
            unfocusedTextColor = ink,
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            cursorColor = ink,
            focusedIndicatorColor = focusInk,
            unfocusedIndicatorColor = line,
            focusedLabelColor = ink,
            unfocusedLabelColor = muted,
        ),
    )
}

/** Sign-in / registration. */
@Composable
fun AuthScreen(
    form: AuthFormState,
    onSignIn: (String, String) -> Unit,
    onRegister: (String, String) -> Unit,
    onClearError: () -> Unit,
) {
    // rememberSaveable keeps the mode and both inputs across configuration changes, such as
    // rotation, so a half-typed form survives.
    var isRegister by rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // The lambda reads email and password when it is called, so it always sends the latest typed
    // values. Empty strings are passed through unchanged, and any checks happen in the callbacks.
    val submit = {
        if (isRegister) onRegister(email, password) else onSignIn(email, password)
    }

    // Modifier order matters here. Safe-drawing insets are applied before imePadding, so the
    // keyboard inset they already cover is not added twice. Scrolling comes last, so the scroll
    // area sits inside the space left above the keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(screen)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding()
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        // One main column, anchored at the top, scrolls as needed.
        Column(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Brandmark()
            Spacer(Modifier.height(18.dp))

            // Each mode-dependent Text picks its string from isRegister. Toggling therefore swaps
            // the heading, subtitle and button labels without changing the layout.
            Text(
                stringResource(if (isRegister) R.string.auth_create else R.string.auth_welcome),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                stringResource(
                    if (isRegister) R.string.auth_register_subtitle else R.string.auth_signin_subtitle
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = muted,
            )

            Spacer(Modifier.height(6.dp))

            // Clearing the error on every keystroke hides a stale failure message once the user
            // edits the field.
            AppTextField(
                value = email,
                onValueChange = { email = it; onClearError() },
                label = stringResource(R.string.auth_email),
                keyboardType = KeyboardType.Email,
            )
            // The Done key calls the same submit as the primary button, so pressing Enter sends
            // the request in the current mode.
            AppTextField(
                value = password,
                onValueChange = { password = it; onClearError() },
                label = stringResource(R.string.auth_password),
                password = true,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
                onDone = submit,
            )
            if (isRegister) {
                Text(
                    stringResource(R.string.auth_password_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = muted,
                )
            }

            // The error line appears only while form.error is non-null. It takes its text from
            // authErrorText.
            form.error?.let {
                Text(
                    stringResource(authErrorText(it)),
                    style = MaterialTheme.typography.bodyMedium,
                    color = DangerRed,
                )
            }

            // The primary button submits in whichever mode is active. Its label follows
            // isRegister.
            PrimaryButton(
                text = stringResource(if (isRegister) R.string.auth_register else R.string.auth_sign_in),
                onClick = submit,
                modifier = Modifier.fillMaxWidth(),
                form.isBusy,
            )
            // Switching mode keeps the typed email and password but clears any error, because a
            // message from one mode would mislead in the other.
            SecondaryButton(
                text = stringResource(
                    if (isRegister) R.string.auth_to_sign_in else R.string.auth_to_register
                ),
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    isRegister = !isRegister
                    onClearError()
                },
            )

            // The forgot-password text shows only in sign-in mode and is plain text with no click
            // handler.
            if (!isRegister) {
                Text(
                    stringResource(R.string.auth_forgot),
                    style = MaterialTheme.typography.bodySmall,
                    color = muted,
                )
            }
        }
    }
}
