package com.telnelix.tv.domain

/**
 * Запись громкости по времени на решетке с шагом 100 мс.
 */
class SpeechTrack {

    private var energies = FloatArray(INITIAL) { Float.NaN }
    private var size = 0

    @Synchronized
    fun add(time: Double, energy: Double) {
        if (!time.isFinite() || time < 0 || !energy.isFinite() || energy < 0) return
        // 0.1 — шаг решетки в секундах
        val i = (time / 0.1).toInt()
        if (i >= energies.size) {
            val bigger = FloatArray(maxOf(energies.size * 2, i + 1)) { Float.NaN }
            energies.copyInto(bigger)
            energies = bigger
        }
        // В одной ячейке решетки остается наибольшее значение.
        val old = energies[i]
        energies[i] = if (old.isNaN() || energy > old) energy.toFloat() else old
        size = maxOf(size, i + 1)
    }

    fun addAll(points: List<Pair<Double, Double>>) = points.forEach { (t, e) -> add(t, e) }

    /** Сколько секунд записано и наибольшая громкость среди них. */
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
        return Hearing(count * 0.1, peak.toDouble())
    }

    @Synchronized
    fun snapshot(): FloatArray = energies.copyOf(size)

    private companion object {
        const val INITIAL = 4096     // около 7 минут — потом растет вдвое
    }
}
