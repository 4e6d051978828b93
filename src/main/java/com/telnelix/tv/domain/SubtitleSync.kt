package com.telnelix.tv.domain

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** The recording's time grid, in seconds: 100 ms. */
internal const val STEP_S = 0.1

/** How many of the last seconds of the recording are used for the match. */
private const val WINDOW_S = 900.0

/** Under a minute of recording there is nothing to match against. */
const val MIN_HEARD_S = 60.0

/** The largest shift tried, in either direction. */
private const val MAX_SHIFT_S = 60.0

/** How far from the best shift the "other places" begin. */
private const val AWAY_S = 2.0

/** The lowest peak height. */
private const val MIN_PEAK = 5.0

/** How many times higher the peak must be than the others. */
private const val MIN_LEAD = 1.2

/** Shares of the sorted levels between which the speech threshold is drawn. */
private const val QUIET_SHARE = 0.20
private const val LOUD_SHARE = 0.90
private const val SILENCE = 1e-6

internal const val SILENT_LEVEL = 1e-4
internal const val SILENT_AFTER_S = 20.0

private const val SPEECH_PREFIX = "speech:"

/**
 * Finds the subtitle shift at which the cues best match the loud places of the recording.
 * Returns null if there is too little recording or no reliable peak.
 */
fun bestSubtitleShift(cues: List<Cue>, track: SpeechTrack, speed: Double): SubtitleShift? {
    if (cues.isEmpty()) return null
    val energies = track.snapshot()
    val have = energies.indices.filter { !energies[it].isNaN() }.takeLast((WINDOW_S / STEP_S).toInt())
    if (have.size * STEP_S < MIN_HEARD_S) return null
    val speech = speechOf(have.map { energies[it] })

    val speaking = coverage(cues)

    // Tries the shifts within ±MAX_SHIFT_S in STEP_S steps, and for each sums the speech
    // that falls on the cues.
    val half = (MAX_SHIFT_S / STEP_S).roundToInt()
    val lags = DoubleArray(2 * half + 1) { (it - half) * STEP_S }
    val scores = DoubleArray(lags.size) { lagIndex ->
        var sum = 0.0
        for ((i, t) in have.withIndex()) {
            val bin = ((t * STEP_S * speed - lags[lagIndex]) / STEP_S).roundToInt()
            if (bin in speaking.indices && speaking[bin]) sum += speech[i]
        }
        sum
    }
    val mean = scores.average()
    var variance = 0.0
    for (s in scores) variance += (s - mean) * (s - mean)
    val sd = sqrt(variance / scores.size)
    if (sd <= 0) return null
    val best = scores.indices.maxBy { scores[it] }
    val peak = (scores[best] - mean) / sd
    // The highest peak in other places, further than AWAY_S from the best.
    val neighbours = scores.indices.filter { abs(it - best) > (AWAY_S / STEP_S).roundToInt() }
    val stray = neighbours.maxOfOrNull { (scores[it] - mean) / sd } ?: 0.0
    // The peak must be both high in itself and clearly above the others.
    if (peak < MIN_PEAK || peak < stray * MIN_LEAD) return null
    return SubtitleShift(shift = lags[best], peak = peak)
}

/** For each point: whether it is louder than midway between the quiet and loud levels, less the mean share of loud points. */
private fun speechOf(energies: List<Float>): DoubleArray {
    val logs = energies.map { ln(it + SILENCE) }
    val sorted = logs.sorted()
    val quiet = sorted[(sorted.size * QUIET_SHARE).toInt()]
    val loud = sorted[(sorted.size * LOUD_SHARE).toInt()]
    val mark = (quiet + loud) / 2
    val above = logs.map { it > mark }
    val base = above.count { it }.toDouble() / above.size
    return DoubleArray(above.size) { (if (above[it]) 1.0 else 0.0) - base }
}

/** Grid cells that at least one cue falls on. */
private fun coverage(cues: List<Cue>): BooleanArray {
    val span = cues.drop(1).fold(cues.first().end) { m, c -> maxOf(m, c.end) }
    val n = (span / STEP_S).toInt() + 2
    val speaking = BooleanArray(n)
    for (cue in cues) {
        val from = (cue.start / STEP_S).roundToInt().coerceAtLeast(0)
        val to = (cue.end / STEP_S).roundToInt().coerceAtMost(n - 1)
        for (i in from until to) speaking[i] = true
    }
    return speaking
}

/** Parses a "speech:t,e;t,e;…" string into grid points. Empty if the prefix is missing. */
fun parseSpeech(text: String): List<Pair<Double, Double>> {
    if (!text.startsWith(SPEECH_PREFIX)) return emptyList()
    return text.removePrefix(SPEECH_PREFIX).split(';').mapNotNull { pair ->
        val parts = pair.split(',')
        val t = parts.getOrNull(0)?.toDoubleOrNull()
        val e = parts.getOrNull(1)?.toDoubleOrNull()
        if (parts.size == 2 && t != null && e != null && t.isFinite() && e.isFinite()) t to e else null
    }
}
