package com.telnelix.tv.ui

/**
 * What the auth form renders: whether a submit is in flight
 * ([isBusy]) and the last [error], if any.
 */
data class AuthFormState(
    val isBusy: Boolean = false,
    val error: AuthError? = null,
)
