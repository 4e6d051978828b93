package com.telnelix.tv.domain

import com.telnelix.tv.data.Channel
import kotlin.math.ceil

/**
 * seconds is null until COUNTDOWN_S or less remain.
 */
data class UpNext(val remaining: Double, val seconds: Int?, val isDue: Boolean)

/** Shortest film that gets an up-next card. */
const val MIN_FILM_S = 120.0

/** Seconds before the end at which the up-next card appears. */
const val UP_NEXT_WINDOW_S = 60.0

/** Seconds left when the countdown number appears. */
const val COUNTDOWN_S = 8.0

private const val DUE_S = 0.5

/**
 * Up-next state for a playback position, or null when no card should show.
 */
fun upNextState(position: Double, length: Double, hasEnded: Boolean = false): UpNext? {
    // Written negated so a NaN length also returns null.
    if (!(length >= MIN_FILM_S)) return null
    // An ended film is always due.
    if (hasEnded) return UpNext(remaining = 0.0, seconds = 0, isDue = true)
    if (!position.isFinite()) return null
    // A position past the end counts as zero remaining, so the card is due.
    val remaining = maxOf(length - position, 0.0)
    if (remaining > UP_NEXT_WINDOW_S) return null
    // Remaining 7.2 gives seconds 8, not due; 0.4 gives seconds 1, due.
    return UpNext(
        remaining = remaining,
        seconds = if (remaining <= COUNTDOWN_S) ceil(remaining).toInt() else null,
        isDue = remaining <= DUE_S,
    )
}

/**
 * The channel after [id] in [row], without wrapping; null when [id] is last
 * or not in the row.
 */
fun nextInRow(row: List<Channel>?, id: String): Channel? {
    if (row == null) return null
    val i = row.indexOfFirst { it.id == id }
    return if (i < 0) null else row.getOrNull(i + 1)
}
