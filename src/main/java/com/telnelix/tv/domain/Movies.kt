package com.telnelix.tv.domain

import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.MovieProvider
import com.telnelix.tv.data.MoviesShelf
import java.text.Normalizer

private const val POSTER_MAX_RATIO = 0.85f

// Pure shaping of a movies shelf into screen views and search results; no I/O.

const val MINE_ROW = "mine"

/** Genre ids a title can carry as `genre<id>` categories; also the tie-break order of the genre rows. */
val FILM_GENRES: List<String> = listOf(
    "action", "adventure", "animation", "comedy", "crime", "documentary", "drama", "family",
    "fantasy", "history", "horror", "music", "mystery", "romance", "scifi", "thriller", "war",
    "western", "indian", "turkish",
)

/** The typed text as an http(s) link, or null when it reads as free text. A bare domain
 *  (`foo.com`) gets `https://`; text with whitespace or without a scheme or a dot never counts. */
fun asLink(typed: String): String? {
    val s = typed.trim()
    if (s.isEmpty() || s.any(Char::isWhitespace)) return null
    val hasScheme = Regex("^[A-Za-z][A-Za-z0-9+.-]*://").containsMatchIn(s)
    val url = when {
        hasScheme -> s
        '.' in s -> "https://$s" // `foo.com` → https
        else -> return null
    }
    return if (url.startsWith("http://", true) || url.startsWith("https://", true)) url else null
}

/**
 * Map a failed add to the error the screen shows.
 * The three stream codes are structured (`code`); the rest read off the status.
 */
fun addErrorOf(status: Int, code: String): AddError = when {
    // Structured codes win over the status, so `TV_TITLES_FULL` with a 429 still maps to FULL.
    code == "TV_STREAM_NOT_PLAYING" -> AddError.NOT_PLAYING
    code == "TV_LINK_NO_STREAM" -> AddError.NO_STREAM
    code == "TV_TITLES_FULL" -> AddError.FULL
    status == 429 -> AddError.TOO_MANY
    status == 400 -> AddError.INVALID
    else -> AddError.UNKNOWN
}

/**
 * Resolve the movies shelf into the screen's view, dropping dangling ids and the hero when it
 * isn't in the list. Rows with no surviving titles don't render. Without resolvable heroes the
 * single hero is used.
 */
fun moviesView(shelf: MoviesShelf): MoviesView {
    // With duplicate ids, the last title wins.
    val byId = shelf.titles.associateBy { it.id }
    val rows = shelf.rows.mapNotNull { row ->
        val titles = row.ids.mapNotNull(byId::get)
        if (titles.isEmpty()) null else MovieRowView(row.id, row.kind == "source", row.name, titles)
    }
    // Heroes fall back to the single hero, and stay empty when that hero doesn't resolve either.
    return MoviesView(
        hero = shelf.hero?.let(byId::get),
        rows = rows,
        titles = shelf.titles,
        providers = providersOf(shelf),
        heroes = shelf.heroes.mapNotNull(byId::get).ifEmpty { listOfNotNull(shelf.hero?.let(byId::get)) },
        heroIntervalSeconds = shelf.heroIntervalSeconds.coerceIn(MIN_HERO_SECONDS, MAX_HERO_SECONDS),
    )
}

/** A title is a series when it is in `series` but not in `movies`. */
fun isSeries(title: Channel): Boolean =
    "series" in title.categories && "movies" !in title.categories

/** The title's provider label = its first stream's name — trimmed, blank → null. */
fun sourceOf(title: Channel): String? = title.streams.firstOrNull()?.name?.trim()?.ifEmpty { null }

/**
 * A card's shape from the artwork's intrinsic size: image-derived, not category-derived.
 * Portrait = the image is poster-proportioned (width/height ≤ 0.85 — a 2:3 poster is 0.67, a
 * backdrop 1.78). 0×0 = intrinsics not yet read = [CoverShape.WIDE].
 */
fun coverShape(width: Int, height: Int): CoverShape =
    if (height > 0 && width.toFloat() / height <= POSTER_MAX_RATIO) CoverShape.PORTRAIT else CoverShape.WIDE

/** The shelf's named providers. When it has none, they are derived from the titles' sources:
 *  one per source with its title count, most titles first, then by name. */
fun providersOf(shelf: MoviesShelf): List<MovieProvider> {
    // Nameless providers are ignored. If all are nameless, providers are derived from the titles.
    val remote = shelf.providers.filter { it.name.isNotEmpty() }
    if (remote.isNotEmpty()) return remote
    // For example, sources A, A, B give A(2) then B(1).
    return shelf.titles.mapNotNull { sourceOf(it) }
        .groupingBy { it }
        .eachCount()
        .map { (name, count) -> MovieProvider(name, count = count) }
        .sortedWith(compareByDescending<MovieProvider> { it.count }.thenBy { it.name })
}

/**
 * The automatic genre rows: one row per genre present in the titles, LARGEST genre first (ties in
 * [FILM_GENRES] order), and a final "genre:none" bucket for titles with no genre — never dropped.
 * Rows carry [MovieRowView.genre] so the screen can show its copy title.
 */
fun genreRows(titles: List<Channel>): List<MovieRowView> {
    val byGenre = LinkedHashMap<String, MutableList<Channel>>()
    val other = mutableListOf<Channel>()
    for (tile in titles) {
        val genres = genresOf(tile)
        if (genres.isEmpty()) other += tile
        // A title with several genres appears in each of their rows.
        for (genre in genres) byGenre.getOrPut(genre) { mutableListOf() } += tile
    }
    val rows = byGenre.map { (genre, tiles) ->
        MovieRowView("genre:$genre", false, null, tiles, genre, true)
    }.sortedWith(compareByDescending<MovieRowView> { it.titles.size }.thenBy { FILM_GENRES.indexOf(it.genre) })
    // The no-genre bucket always comes last, whatever its size.
    return if (other.isEmpty()) rows else rows + MovieRowView("genre:none", false, null, other, isGenre = true)
}

/** The title's recognized genres, `FILM_GENRES` order (read from its `genre<id>` categories). */
fun genresOf(title: Channel): List<String> = FILM_GENRES.filter { "genre$it" in title.categories }

private fun fold(s: String): String =
    // NFD splits accents into base + combining marks; drop the marks so `Amelie` == `Amélie`.
    Normalizer.normalize(s, Normalizer.Form.NFD)
        .filter { Character.getType(it).toByte() != Character.NON_SPACING_MARK }
        .lowercase()

/**
 * After folding, anything outside a–z and 0–9 separates words, so `Spider-Man` becomes `spider`,
 * `man`.
 */
private fun wordsOf(text: String): List<String> = fold(text).split(Regex("[^a-z0-9]+")).filter(String::isNotEmpty)

private const val FUZZY_MIN_LENGTH = 6

/** True when `a` and `b` are the same string or differ by one insertion, deletion, or substitution. */
private fun withinOneEdit(a: String, b: String): Boolean {
    // For equal candidates this is the no-distance case; callers intentionally use this helper for
    // typo matching only, so exact containment is decided in [wordScore] before fuzzy scoring.
    if (kotlin.math.abs(a.length - b.length) > 1) return false
    var i = 0
    while (i < a.length && i < b.length && a[i] == b[i]) i++
    return when {
        // The lengths differ by at most one, so a full common prefix leaves at most one trailing
        // character.
        i == a.length || i == b.length -> true
        // Equal lengths mean a substitution at i. For `batman`/`batmen`, i = 4 and both tails are
        // `n`.
        a.length == b.length -> a.substring(i + 1) == b.substring(i + 1)
        // The longer string is `a`, so skip a[i] as the inserted character.
        a.length > b.length -> a.substring(i + 1) == b.substring(i)
        else -> a.substring(i) == b.substring(i + 1)
    }
}

/** How well one query token matches one lower-cased field's words:
 *  4 = starts the field's first word · 3 = starts any other word · 2 = a ≥3-char token inside a word ·
 *  1 = within one edit (insert, delete, or swap) of a word for tokens whose folded length is 6+ ·
 *  0 = no match. */
private fun wordScore(token: String, words: List<String>): Int {
    var best = 0
    for ((i, w) in words.withIndex()) {
        when {
            w.startsWith(token) -> best = maxOf(best, if (i == 0) 4 else 3)
            // This branch runs only when the start-of-word test failed, so it catches mid-word
            // hits like `trix` in `matrix`.
            token.length >= 3 && token in w -> best = maxOf(best, 2)
            // Only tokens of 6+ characters get typo tolerance. `gladiatr` matches `gladiator`, but
            // `matrx` (5) matches nothing.
            token.length >= FUZZY_MIN_LENGTH && withinOneEdit(token, w) -> best = maxOf(best, 1)
        }
    }
    return best
}

/**
 * Searches the movies for a query. Multi-token, diacritic-folded and word-start: every word of the
 * query must match SOME word of the title / provider / genre LABEL (the user reads the copy, never
 * the token id). Ranked: each query word takes the title at full strength and the provider and
 * genre at [SIDE_WEIGHT]; ties by name, case-insensitive. Also returns the providers and genres
 * whose words match every query word.
 */
fun searchMovies(
    titles: List<Channel>,
    query: String,
    genreLabel: (String) -> String,
): MovieSearch {
    val tokens = wordsOf(query)
    // A blank or punctuation-only query returns nothing rather than every title.
    if (tokens.isEmpty()) return MovieSearch(emptyList(), emptyList(), emptyList())
    val scored = titles.mapNotNull { tile ->
        val name = wordsOf(tile.name)
        val source = wordsOf(sourceOf(tile) ?: "")
        val genre = genresOf(tile).flatMap { wordsOf(genreLabel(it)) }
        var score = 0.0
        for (t in tokens) {
            // Each token takes its single best field rather than a sum. A first-word title hit (4)
            // beats a genre-start hit (4 × 0.5 = 2).
            val best = maxOf(
                wordScore(t, name).toDouble(),
                wordScore(t, source) * SIDE_WEIGHT,
                wordScore(t, genre) * SIDE_WEIGHT,
            )
            // One token with no hit in any field drops the title, so every query word must match
            // somewhere.
            if (best == 0.0) return@mapNotNull null
            score += best
        }
        tile to score
    }.sortedWith(
        compareByDescending<Pair<Channel, Double>> { it.second }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.first.name },
    )
    // Every query word must hit SOME word — the same all-tokens rule the titles face.
    fun reaches(words: List<String>) = tokens.all { wordScore(it, words) > 0 }
    val sources = titles.mapNotNull { sourceOf(it) }.distinct()
        .filter { reaches(wordsOf(it)) }
    // Genres are tested by their label and listed in FILM_GENRES order, even when no title carries
    // them.
    val genres = FILM_GENRES.filter { reaches(wordsOf(genreLabel(it))) }
    return MovieSearch(titles = scored.map { it.first }, providers = sources, genres = genres)
}

/**
 * A word-start hit on a provider or genre (4 × 0.5 = 2) ties a mid-word hit on the title name.
 */
private const val SIDE_WEIGHT = 0.5

const val MAX_HERO_SECONDS = 30
const val MIN_HERO_SECONDS = 4
