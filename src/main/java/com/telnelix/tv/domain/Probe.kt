package com.telnelix.tv.domain

/**
 * What a single probe of a stream URL concluded, kept distinct so a mid-check "checking…"
 * is never conflated with a genuine failure.
 */
sealed interface Probe {
    /** Reached and played, in this many milliseconds. */
    data class Ok(val millis: Long) : Probe
    /** Unreachable or not playable. */
    data object Failed : Probe
    /** Still being checked — a transient state, never rendered as a failure. */
    data object Pending : Probe
}
