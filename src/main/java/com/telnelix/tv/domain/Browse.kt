package com.telnelix.tv.domain

/**
 * The country to open: the remembered one, else the device's, else the first offered; null when
 * no country is offered.
 */
fun chooseCountry(remembered: String?, systemCountry: String, countries: List<String>): String? =
    remembered?.takeIf { it in countries }
        ?: systemCountry.takeIf { it in countries }
        ?: countries.firstOrNull()

/** The index [step] away from [at] in a list of [size], wrapping around; null when [at] is not in it. */
fun neighbourIndex(size: Int, at: Int, step: Int): Int? =
    if (at !in 0 until size) null else Math.floorMod(at + step, size)
