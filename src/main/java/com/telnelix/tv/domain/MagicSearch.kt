package com.telnelix.tv.domain

import java.text.Normalizer

/**
 * The matcher the TV Search tab uses.
 *
 * Matching character by character finds names that begin mid-word and names that lead with a
 * decoration ("atv" matches "+ATV"): symbols and spacing in the name are skipped.
 */

// Combining marks left after NFD decomposition are stripped, so accented letters match their
// plain forms.
private val MARKS = "\\p{Mn}+".toRegex()

/**
 * Each character folds to exactly one character, so fold indices stay aligned with name and the
 * returned range indexes into name. If stripping marks leaves nothing, the original character is
 * kept.
 */
private fun Char.fold(): Char =
    MARKS.replace(Normalizer.normalize(toString(), Normalizer.Form.NFD), "")
        .lowercase().firstOrNull() ?: this

/**
 * The matched [IntRange] of [name] for what was [typed], else null.
 *
 * Only letters and digits of [typed] are matched, in order, skipping anything else in [name].
 * A match starting at the beginning of a word is preferred; otherwise one starting at any
 * letter or digit is accepted.
 */
fun matchRange(name: String, typed: String): IntRange? {
    // Whitespace and symbols in the query are dropped, never matched.
    val query = typed.map { it.fold() }.filter { it.isLetterOrDigit() }
    // A query with no letters or digits matches nothing rather than every name.
    if (query.isEmpty()) return null
    val chars = name.map { it.fold() }
    val letters = name.indices.filter { chars[it].isLetterOrDigit() }
    // Word starts are letters or digits at index 0 or right after a non-letter, non-digit.
    val starters = letters.filter { it == 0 || !chars[it - 1].isLetterOrDigit() }

    // The query typed through the name from [start], skipping what is not a letter or digit.
    fun matchFrom(start: Int): IntRange? {
        var matched = 0
        var end = -1
        var i = start
        while (i < chars.size && matched < query.size) {
            if (chars[i].isLetterOrDigit()) {
                // A differing letter abandons this start; letters in the name are never skipped,
                // only symbols and spacing.
                if (chars[i] != query[matched]) return null
                matched++
                end = i
            }
            i++
        }
        return if (matched == query.size) start..end else null
    }

    // Word starts are tried first. "atv" in "+ATV" matches 1..3, and a range spans any symbols
    // skipped inside the match.
    return starters.firstNotNullOfOrNull { matchFrom(it) }
        ?: letters.firstNotNullOfOrNull { matchFrom(it) }
}

/**
 * The view the TV Search tab presents: the Recommended prompts, the results list, the NOTHING
 * empty state or the in-flight spinner. An empty buffer shows the prompts and any found row shows
 * the results; otherwise NOTHING only once the answer is for the current query, else SEARCHING.
 */
fun searchViewOf(typed: String, answeredFor: String, found: Int): SearchView = when {
    typed.isEmpty() -> SearchView.RECOMMENDED
    found > 0 -> SearchView.RESULTS
    answeredFor == typed -> SearchView.NOTHING
    else -> SearchView.SEARCHING
}
