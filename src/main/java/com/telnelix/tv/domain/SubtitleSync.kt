package com.telnelix.tv.domain

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Временная решетка записи, в секундах: 100 мс. */
private const val STEP_S = 0.1

/** Сколько последних секунд записи берется для подбора. */
private const val WINDOW_S = 900.0

/** Меньше минуты записи — подбирать не по чему. */
const val MIN_HEARD_S = 60.0

/** Наибольший проверяемый сдвиг в обе стороны. */
private const val MAX_SHIFT_S = 60.0

/** Насколько далеко от лучшего сдвига начинаются «другие места». */
private const val AWAY_S = 2.0

/** Наименьшая высота пика. */
private const val MIN_PEAK = 5.0

/** Во сколько раз пик должен превосходить остальные. */
private const val MIN_LEAD = 1.2

/** Доли отсортированных уровней, между которыми проводится граница речи. */
private const val QUIET_SHARE = 0.20
private const val LOUD_SHARE = 0.90
private const val SILENCE = 1e-6

private const val SILENT_LEVEL = 1e-4
private const val SILENT_AFTER_S = 20.0

private const val SPEECH_PREFIX = "speech:"

/**
 * Ищет сдвиг субтитров, при котором реплики лучше всего совпадают с громкими местами записи.
 * Возвращает null, если записи мало или надежного пика нет.
 */
fun bestSubtitleShift(cues: List<Cue>, track: SpeechTrack, speed: Double): SubtitleShift? {
    if (cues.isEmpty()) return null
    val energies = track.snapshot()
    val have = energies.indices.filter { !energies[it].isNaN() }.takeLast((WINDOW_S / STEP_S).toInt())
    if (have.size * STEP_S < MIN_HEARD_S) return null
    val speech = speechOf(have.map { energies[it] })

    val speaking = coverage(cues)

    // Перебираем сдвиги в пределах ±MAX_SHIFT_S с шагом STEP_S и для каждого суммируем речь,
    // попавшую на реплики.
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
    // Наибольший пик в других местах, дальше AWAY_S от лучшего.
    val neighbours = scores.indices.filter { abs(it - best) > (AWAY_S / STEP_S).roundToInt() }
    val stray = neighbours.maxOfOrNull { (scores[it] - mean) / sd } ?: 0.0
    // Пик должен быть и высоким сам по себе, и заметно выше остальных.
    if (peak < MIN_PEAK || peak < stray * MIN_LEAD) return null
    return SubtitleShift(shift = lags[best], peak = peak)
}

/** Для каждой точки: громче ли она середины между тихим и громким уровнем, за вычетом средней доли громких. */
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

/** Ячейки решетки, на которые приходится хотя бы одна реплика. */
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

/** Разбирает строку «speech:t,e;t,e;…» в точки решетки. Пусто — если префикса нет. */
fun parseSpeech(text: String): List<Pair<Double, Double>> {
    if (!text.startsWith(SPEECH_PREFIX)) return emptyList()
    return text.removePrefix(SPEECH_PREFIX).split(';').mapNotNull { pair ->
        val parts = pair.split(',')
        val t = parts.getOrNull(0)?.toDoubleOrNull()
        val e = parts.getOrNull(1)?.toDoubleOrNull()
        if (parts.size == 2 && t != null && e != null && t.isFinite() && e.isFinite()) t to e else null
    }
}
