package com.telnelix.tv.ui

/** UI's names for auth errors. UNKNOWN is the catch-all. */
enum class AuthError {
    /**
     * Renaming an entry changes what name() and valueOf() give.
     */
    INVALID_CREDENTIALS,
    EMAIL_TAKEN,
    INVALID_INPUT,
    RATE_LIMITED,
    NETWORK,
    UNKNOWN,
}
