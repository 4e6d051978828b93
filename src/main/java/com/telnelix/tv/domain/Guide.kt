package com.telnelix.tv.domain

import com.telnelix.tv.data.Programme

/** What is airing now: the first slot that covers it. */
fun onNow(guide: List<Programme>, now: Long): Programme? =
    guide.firstOrNull { it.start <= now && now < it.stop }

/** The first slot starting now or later. */
fun upNext(guide: List<Programme>, now: Long): Programme? =
    guide.firstOrNull { it.start >= now }

/** Progress through the slot, clamped to 0..1; 0 for an empty slot. */
fun progressOf(programme: Programme, now: Long): Float {
    val length = programme.stop - programme.start
    // Also covers inverted slots, where stop is before start.
    if (length <= 0) return 0f
    // For start 100, stop 200 and now 150, this gives 0.5. Times before start clamp to 0.
    return ((now - programme.start).toFloat() / length).coerceIn(0f, 1f)
}

/** The slots that have not ended yet. */
fun fromNow(guide: List<Programme>, now: Long): List<Programme> =
    guide.filter { it.stop > now }
