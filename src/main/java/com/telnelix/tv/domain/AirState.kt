package com.telnelix.tv.domain

/**
 * What state a channel is in as a channel, not a stream.
 *
 * It is what the airing starfield shows, so it stays still while a briefly
 * dropped stream reconnects instead of flickering through statuses that mean
 * nothing to whoever is watching.
 */
enum class AirState {
    /** Carrying a camera frame that is moving. */
    ON_AIR,
    /** Connecting to a source, or between sources. Someone is working on it. */
    TUNING,
    /** Frozen by the broadcaster. It is paused, not broken. */
    PAUSED,
    /** Nobody is broadcasting it: ended, gone quiet, or offline. */
    OFF_AIR,
}
