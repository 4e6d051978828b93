package com.telnelix.tv.domain

import com.telnelix.tv.data.Channel

// The Movies tab's home rows: the view's rows with two added — "Recently watched" and
// "Recommended". The recents come from recentIds, most recent first, and recommendations are
// ranked by the genres of those recents.
const val RECENT_ROW = "recent"
const val RECOMMENDED_ROW = "recommended"
const val ADDED_ROW = "section:added"

private const val MOVIES_ROW = "section:movies"
private const val SERIES_ROW = "section:series"
private const val NO_GENRE_ROW = "genre:none"
private const val RECOMMENDED_LIMIT = 20

/** [titles] for the IDs in [recentIds], most recently watched first, IDs without a film skipped. */
fun recentTitles(titles: List<Channel>, recentIds: List<String>): List<Channel> {
    val byId = titles.associateBy { it.id }
    // distinct keeps the first, most recent position of a repeated ID, so each film appears once.
    return recentIds.distinct().mapNotNull(byId::get)
}

/**
 * Recommendations for the watched [recentIds]: the films not yet watched, ranked by how often
 * each of their genres occurs among the recents; ties break by a hash seeded with [day], so the
 * order changes every day.
 */
fun recommendedTitles(titles: List<Channel>, recentIds: List<String>, day: Long): List<Channel> {
    val recent = recentTitles(titles, recentIds)
    // Every recent ID is excluded, including IDs with no matching film.
    val demoted = recentIds.toSet()
    val preference = recent
        .flatMap(::genresOf)
        .groupingBy { it }
        .eachCount()
    // A film scores the sum of its genres' counts among the recents. With drama watched twice and
    // comedy once, a drama-comedy scores 3 and a drama 2. Ties follow a hash of "day:id", so the
    // order is stable within one day.
    return titles
        .distinctBy { it.id }
        .filter { it.id !in demoted }
        .sortedWith(compareByDescending<Channel> { film -> genresOf(film).sumOf { preference[it] ?: 0 } }
            .thenBy { film -> "$day:${film.id}".hashCode() })
        .take(RECOMMENDED_LIMIT)
}

/**
 * [MoviesView]'s rows with ours added: "Added recently" first, then the recents and the
 * recommendations, then the user's own rows, the genre rows (when any film has a genre) or
 * else the movies section, then the series section and the source rows.
 */
fun homeRows(view: MoviesView, recentIds: List<String>, day: Long): List<MovieRowView> {
    // Deduplicating first means recents and recommendations each see a film once.
    val titles = view.titles.distinctBy { it.id }
    // An empty list becomes null so listOfNotNull drops that row entirely.
    val recent = recentTitles(titles, recentIds).ifEmpty { null }
    val recommended = recommendedTitles(titles, recentIds, day).ifEmpty { null }
    val genres = genreRows(titles)
    // When genreRows yields only the no-genre row, the movies section is shown instead.
    val showGenres = genres.any { it.id != NO_GENRE_ROW }
    return view.rows.filter { it.id == ADDED_ROW } +
        listOfNotNull(recent?.let { MovieRowView(RECENT_ROW, false, null, it) }) +
        listOfNotNull(recommended?.let { MovieRowView(RECOMMENDED_ROW, false, null, it) }) +
        view.rows.filter { it.isMine } +
        (if (showGenres) genres else emptyList()) +
        (if (showGenres) emptyList() else view.rows.filter { it.id == MOVIES_ROW }) +
        view.rows.filter { it.id == SERIES_ROW } +
        view.rows.filter { it.isSource }
}
