package com.telnelix.tv.domain

import kotlin.math.roundToInt

/**
 * Hours are optional, so groups 1 and 5 are empty for "01:02.500 --> 01:04.000".
 */
private val CUE_TIME = Regex(
    "(?:(\\d+):)?(\\d{1,2}):(\\d{2})\\.(\\d{3})\\s*-->\\s*(?:(\\d+):)?(\\d{1,2}):(\\d{2})\\.(\\d{3})",
)
private val TAG = Regex("<[^>]*>")
private val ENTITIES = mapOf("&amp;" to "&", "&lt;" to "<", "&gt;" to ">", "&quot;" to "\"", "&#39;" to "'", "&nbsp;" to " ")
private val ENTITY = Regex("&(?:amp|lt|gt|quot|nbsp|#39);")
private val BLANK_LINES = Regex("\n{2,}")

/** How many cues before the latest started one may still be showing. */
private const val OVERLAP_LOOKBACK = 3

/**
 * An empty hour group counts as zero; "1","02","03","500" gives 3723.5 s.
 */
private fun seconds(h: String, m: String, s: String, ms: String) =
    (h.toIntOrNull() ?: 0) * 3600.0 + m.toInt() * 60.0 + s.toInt() + ms.toInt() / 1000.0

fun parseVtt(text: String?): List<Cue> {
    if (text == null) return emptyList()
    val cues = mutableListOf<Cue>()
    // CRLF and lone CR become LF first, or blank-line splitting would miss cue boundaries.
    val body = text.replace("\r\n", "\n").replace('\r', '\n')
    for (block in body.split(BLANK_LINES)) {
        val lines = block.split('\n')
        // The timing line need not be first, so a cue id line above it is skipped.
        val timeAt = lines.indexOfFirst { it.contains(CUE_TIME) }
        if (timeAt < 0) continue
        val match = CUE_TIME.find(lines[timeAt]) ?: continue
        val groups = match.groupValues
        val start = seconds(groups[1], groups[2], groups[3], groups[4])
        val end = seconds(groups[5], groups[6], groups[7], groups[8])
        val plain = lines.drop(timeAt + 1).joinToString("\n")
            .replace(TAG, "")
            .replace(ENTITY) { ENTITIES[it.value] ?: it.value }
            .trim()
        // Cues with no text or with end not after start are dropped.
        if (plain.isNotEmpty() && end > start) {
            cues.add(Cue(start, end, plain))
        }
    }
    // cueAt's binary search relies on this ordering by start.
    cues.sortBy { it.start }
    return cues
}

fun cueAt(cues: List<Cue>, time: Double, offset: Double = 0.0): String? {
    if (time.isInfinite() || time.isNaN() || cues.isEmpty()) return null
    val t = time - offset
    // Finds the last cue starting at or before t; found stays -1 when t precedes every cue.
    var lo = 0; var hi = cues.size - 1; var found = -1
    while (lo <= hi) {
        val mid = (lo + hi) ushr 1
        if (cues[mid].start <= t) { found = mid; lo = mid + 1 } else hi = mid - 1
    }
    // Checks up to three cues back, newest first, so an earlier overlapping cue still shows.
    for (i in found downTo maxOf(0, found - OVERLAP_LOOKBACK + 1)) {
        if (t < cues[i].end) return cues[i].text
    }
    return null
}

/**
 * Which speed a subtitle track was timed at. When the last cue runs past the
 * end of the film, the track is assumed to be timed for a sped-up copy
 * (25 / 23.976 or 25 / 24); a ratio is picked only if dividing the last cue's
 * end by it lands within 80–100 % of the film length.
 */
private val SPEED_RATIOS = listOf(1.0427093760427095, 1.0416666666666667)
private const val OVERRUN = 1.005
private const val FIT_LOW = 0.8

fun subtitleSpeed(cues: List<Cue>, filmLength: Double): Double {
    if (cues.isEmpty() || !filmLength.isFinite() || filmLength <= 0) return 1.0
    val end = cues.maxOf { it.end }
    // Allows 0.5% overrun before assuming a speed change.
    if (end <= filmLength * OVERRUN) return 1.0
    for (ratio in SPEED_RATIOS) {
        val covered = end / ratio
        // Film 6000 s, last end 6200 s: 6200 / 1.0427 ≈ 5946, inside 4800..6000, so the first
        // ratio wins.
        if (covered in filmLength * FIT_LOW..filmLength) return ratio
    }
    return 1.0
}

/**
 * The cue to wait for: the first one starting at least [lead] seconds after
 * [at], or the one [skip] cues further on.
 */
private const val WAIT_LEAD_S = 2.0

fun cueToWaitFor(cues: List<Cue>, at: Double, lead: Double = WAIT_LEAD_S, skip: Int = 0): Cue? {
    // Cues must be sorted by start for "first" to mean earliest.
    val i = cues.indexOfFirst { it.start >= at + lead }
    return if (i < 0) null else cues.getOrNull(i + skip)
}

/** Milliseconds between the moment the cue was heard (scaled by [speed])
 * and the cue's start. */
fun shiftFor(cue: Cue, heardAt: Double, speed: Double) =
    ((heardAt * speed - cue.start) * 1000).roundToInt()
