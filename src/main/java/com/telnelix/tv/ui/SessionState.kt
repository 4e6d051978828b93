package com.telnelix.tv.ui

import com.telnelix.tv.data.AccountOverview

/** Where the account part of the session stands. */
sealed interface SessionState {
    data object Loading : SessionState
    data object SignedOut : SessionState
    data object Offline : SessionState
    /**
     * Only the signed-in state carries the account overview.
     */
    data class SignedIn(val overview: AccountOverview) : SessionState
}
