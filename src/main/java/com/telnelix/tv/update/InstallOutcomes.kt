package com.telnelix.tv.update

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** What the system installer reported for a committed session. */
sealed interface InstallOutcome {
    data object Cancelled : InstallOutcome
    data class Failed(val message: String?) : InstallOutcome
}

/** The installer's reports, from [InstallReceiver] to whoever listens. */
object InstallOutcomes {
    private val outcomes = MutableSharedFlow<InstallOutcome>(extraBufferCapacity = 8)
    val flow: SharedFlow<InstallOutcome> = outcomes.asSharedFlow()

    internal fun report(outcome: InstallOutcome) {
        outcomes.tryEmit(outcome)
    }
}
