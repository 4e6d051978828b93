package com.telnelix.tv.domain

import com.telnelix.tv.data.Channel

/** ID prefixes of the channels that are movie or series titles. */
private val FILM_ID_PREFIXES = listOf("Rc.", "My.")

// The pseudo-country code film titles carry.
private const val UNLISTED_COUNTRY_CODE = "XX"

/**
 * A movie or series title: an XX pseudo-country, an ID with one of [FILM_ID_PREFIXES], and a
 * "movies" or "series" category.
 */
fun isFilmTitle(channel: Channel): Boolean {
    if (channel.country != UNLISTED_COUNTRY_CODE) return false
    if (FILM_ID_PREFIXES.none { channel.id.startsWith(it) }) return false
    return channel.categories.any { it == "movies" || it == "series" }
}

/** A title that plays on screen: film metadata and a direct (non-embed), DRM-free stream. */
fun isDirectFilm(channel: Channel): Boolean {
    // A title with no streams is never direct; only its first stream is judged.
    val stream = channel.streams.firstOrNull() ?: return false
    return isFilmTitle(channel) && !stream.embed && stream.drm == null
}

/** A film title whose first stream is an embedded player. */
fun isEmbedFilm(channel: Channel): Boolean =
    isFilmTitle(channel) && channel.streams.firstOrNull()?.embed == true

/**
 * Where a relaunched player resumes: the saved position pulled back a moment, or the start
 * when nothing worth keeping is saved.
 */
fun resumePosition(saved: Long, duration: Long): Long =
    if (isWorthKeeping(saved, duration)) saved - REWIND_ON_RESUME_MS else 0

/**
 * Whether a stopped position is worth storing: less than fifteen seconds into a title, or the
 * closing half minute, restart instead of resuming. An unknown duration (0 or less) keeps any
 * position past the start margin.
 */
fun isWorthKeeping(position: Long, duration: Long): Boolean =
    position >= MIN_KEPT_MS && (duration <= 0 || position <= duration - END_MARGIN_MS)

/**
 * Since a kept position is at least 15000, rewinding 3000 never goes below 12000. A saved 60000
 * resumes at 57000, and with a 600000 duration positions above 570000 restart.
 */
private const val MIN_KEPT_MS = 15_000L
private const val END_MARGIN_MS = 30_000L
private const val REWIND_ON_RESUME_MS = 3_000L
