package com.telnelix.tv.ui

import com.telnelix.tv.data.ApiException
import java.io.IOException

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
