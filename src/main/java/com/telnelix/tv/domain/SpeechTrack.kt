package com.telnelix.tv.domain

/**
 * Loudness over time, recorded on a grid with a 100 ms step.
 */
class SpeechTrack {

    private var energies = FloatArray(INITIAL) { Float.NaN }
    private var size = 0

    @Synchronized
    fun add(time: Double, energy: Double) {
        if (!time.isFinite() || time < 0 || !energy.isFinite() || energy < 0) return
        // 0.1 is the grid step in seconds
        val i = (time / STEP_S).toInt()
        if (i >= energies.size) {
            val bigger = FloatArray(maxOf(energies.size * 2, i + 1)) { Float.NaN }
            energies.copyInto(bigger)
            energies = bigger
        }
        // One grid cell keeps the highest value.
        val old = energies[i]
        energies[i] = if (old.isNaN() || energy > old) energy.toFloat() else old
        size = maxOf(size, i + 1)
    }

    fun addAll(points: List<Pair<Double, Double>>) = points.forEach { (t, e) -> add(t, e) }

    /** How many seconds are recorded, and the highest loudness among them. */
    @Synchronized
    fun heard(): Hearing {
        var count = 0
        var peak = 0f
        for (i in 0 until size) {
            val v = energies[i]
            if (!v.isNaN()) {
                count++
                if (v > peak) peak = v
            }
        }
        return Hearing(count * STEP_S, peak.toDouble())
    }

    @Synchronized
    fun snapshot(): FloatArray = energies.copyOf(size)

    private companion object {
        const val INITIAL = 4096     // about 7 minutes, then it doubles
    }
}
