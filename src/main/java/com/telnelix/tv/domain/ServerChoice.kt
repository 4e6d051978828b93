package com.telnelix.tv.domain

import java.net.URI

/** Longest second-level label still treated as part of a country suffix (as in co.uk). */
private const val SHORT_SECOND_LEVEL = 3

/** Auto mode: how long a server may tune without a picture before switching. */
const val START_TIMEOUT_MS = 9_000L

/** Auto mode: how long a stall after a picture may last before switching. */
const val STALL_SWITCH_MS = 5_000L

/** Manual mode: how long to wait before giving up. */
const val MANUAL_TIMEOUT_MS = 25_000L

/** How long an embed may be shown without the page reporting playback before
 *  it counts as off air. */
const val EMBED_OFF_AIR_MS = 22_000L

const val FILM_PAGE_OFF_AIR_MS = 90_000L

/** Server indices in try order: direct before embed, fewer failures first,
 *  then by probe result (ok, pending, failed), faster probes first, and
 *  finally list order. */
fun rankServers(health: List<ServerHealth>): List<Int> =
    health.indices.sortedWith(
        compareBy<Int>(
            { health[it].isEmbed },
            { health[it].failures },
            { probeClass(health[it].probe) },
            { (health[it].probe as? Probe.Ok)?.millis ?: 0L },
            { it },
        ),
    )

/**
 * Ok sorts before Pending before Failed; only Ok carries a probe time, so the others tie at 0 on
 * the next key.
 */
private fun probeClass(probe: Probe): Int =
    when (probe) {
        is Probe.Ok -> 0
        Probe.Pending -> 1
        Probe.Failed -> 2
    }

/** The best-ranked server that is neither the current one nor already tried. */
fun nextCandidate(health: List<ServerHealth>, current: Int, tried: Set<Int>): Int? =
    rankServers(health).firstOrNull { it != current && it !in tried }

/**
 * Auto mode switches after 9 s tuning or 5 s stalled; manual mode gives up after 25 s of either.
 * E.g. auto, picture shown, stalled 5000 ms gives SWITCH.
 */
fun stallAction(isAuto: Boolean, hasPicture: Boolean, tuningMs: Long, stalledMs: Long): StallAction {
    // Once a picture has shown, the stall time counts instead of the tuning time.
    val waitedMs = if (hasPicture) stalledMs else tuningMs
    return when {
        // Auto mode never returns GIVE_UP.
        isAuto && waitedMs >= (if (hasPicture) STALL_SWITCH_MS else START_TIMEOUT_MS) -> StallAction.SWITCH
        // Manual mode never switches.
        !isAuto && waitedMs >= MANUAL_TIMEOUT_MS -> StallAction.GIVE_UP
        else -> StallAction.WAIT
    }
}

/** Off air once shown long enough, unless the page said it is playing, it is
 *  handing over, or it is kept. */
internal fun isEmbedOffAir(shownMs: Long, pageSaidPlaying: Boolean, isHandingOver: Boolean, isKept: Boolean, offAirMs: Long = EMBED_OFF_AIR_MS): Boolean =
    !isKept && !isHandingOver && !pageSaidPlaying && shownMs >= offAirMs

// Short label for a server: its host without "www.", cut to the last two
// labels (three for suffixes like co.uk); IP addresses stay whole, and "?"
// when there is no host.
fun serverLabel(url: String): String {
    // A malformed URL or one without a host, such as a relative path, gives "?".
    val host = runCatching { URI(url).host }.getOrNull()?.removePrefix("www.") ?: return "?"
    // Dotted IPv4 and bracketed IPv6 hosts are returned whole.
    if (host.all { it.isDigit() || it == '.' } || host.contains(':')) return host
    val parts = host.split('.')
    if (parts.size <= 2) return host
    // A short second-to-last label before a two-letter last one keeps three: "cdn.example.co.uk"
    // gives "example.co.uk", "a.b.example.com" gives "example.com", and "video.abc.de" stays
    // whole.
    val keep = if (parts[parts.size - 2].length <= SHORT_SECOND_LEVEL && parts.last().length == 2) 3 else 2
    return parts.takeLast(keep).joinToString(".")
}

// The trimmed name when one is given, otherwise the host label, marked when
// the server is an embed.
internal fun serverDisplayLabel(
    url: String,
    isEmbed: Boolean,
    name: String? = null,
): String = name?.trim().takeIf { !it.isNullOrEmpty() } ?: if (isEmbed) "${serverLabel(url)} · embed" else serverLabel(url)
