/*
 * Checks the pure rules behind the Movies tab with plain calls, with no app or server. It covers
 * link parsing, mapping server refusals to AddError, building the view from a shelf, genre rows,
 * folded search, home-row order with recommendations, direct playability and length labels. Titles
 * are Channel values built by film(), whose categories hold "movies" plus genre tags and whose
 * single stream can be replaced or dropped. Each test feeds fixed inputs and compares ids or
 * labels, so a changed order or filter fails at once.
 */
package com.telnelix.tv.movies

import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.MovieRow
import com.telnelix.tv.data.MoviesShelf
import com.telnelix.tv.data.Stream
import com.telnelix.tv.data.StreamDrm
import com.telnelix.tv.domain.ADDED_ROW
import com.telnelix.tv.domain.AddError
import com.telnelix.tv.domain.MovieRowView
import com.telnelix.tv.domain.MoviesView
import com.telnelix.tv.domain.addErrorOf
import com.telnelix.tv.domain.asLink
import com.telnelix.tv.domain.genreRows
import com.telnelix.tv.domain.homeRows
import com.telnelix.tv.domain.isDirectFilm
import com.telnelix.tv.domain.moviesView
import com.telnelix.tv.domain.recommendedTitles
import com.telnelix.tv.domain.searchMovies
import com.telnelix.tv.ui.lengthLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Movies tab rests on: links, add errors, the shelf's view, rows, search, playability. */
class MoviesRulesTest {
    /**
     * Categories always start with "movies" and add "genre" plus each genre: film("d1", "d1",
     * "drama", "action") gets movies, genredrama and genreaction. Passing stream = null gives no
     * streams at all, through listOfNotNull.
     */
    private fun film(id: String, name: String = id, vararg genres: String, stream: Stream? = Stream("https://v.example/$id")) =
        Channel(id, name, "XX", listOf("movies") + genres.map { "genre$it" }, streams = listOfNotNull(stream))

    private fun ids(list: List<Channel>) = list.map { it.id }

    @Test
    fun asLinkTakesHttpLinksAndBareDomainsOnly() {
        assertEquals("https://films.example/a", asLink("  films.example/a "))
        // An http scheme in capitals is accepted and kept as typed.
        assertEquals("HTTP://X.EXAMPLE", asLink("HTTP://X.EXAMPLE"))
        // A space inside the link, another scheme, a plain word or blank text gives null.
        assertNull(asLink("films.example/a b"))
        assertNull(asLink("ftp://films.example/a"))
        assertNull(asLink("hello"))
        assertNull(asLink("   "))
    }

    @Test
    fun addErrorOfPrefersTheCodeThenReadsTheStatus() {
        // The error code decides first. 429 with TV_TITLES_FULL is FULL, but 429 with an unknown
        // code is TOO_MANY. An unknown code falls back to the status: 400 is INVALID and 500 is
        // UNKNOWN.
        assertEquals(AddError.FULL, addErrorOf(429, "TV_TITLES_FULL"))
        assertEquals(AddError.NO_STREAM, addErrorOf(422, "TV_LINK_NO_STREAM"))
        assertEquals(AddError.NOT_PLAYING, addErrorOf(400, "TV_STREAM_NOT_PLAYING"))
        assertEquals(AddError.TOO_MANY, addErrorOf(429, "SLOW_DOWN"))
        assertEquals(AddError.INVALID, addErrorOf(400, "BAD"))
        assertEquals(AddError.UNKNOWN, addErrorOf(500, "BOOM"))
    }

    @Test
    fun moviesViewDropsUnknownIdsAndFallsBackToTheSingleHero() {
        val a = film("Rc.a")
        val b = film("Rc.b")
        // Every hero and some row ids point at "ghost", which is not among the titles.
        val shelf = MoviesShelf(
            titles = listOf(a, b),
            rows = listOf(MovieRow("r1", ids = listOf("Rc.a", "ghost")), MovieRow("r2", ids = listOf("ghost")),
                MovieRow("p", "source", ids = listOf("Rc.b"))),
            hero = "ghost", heroes = listOf("ghost"), heroIntervalSeconds = 1,
        )
        val view = moviesView(shelf)
        // r1 keeps Rc.a after ghost is dropped. r2 vanishes because none of its ids is known.
        assertEquals(listOf("r1", "p"), view.rows.map { it.id })
        assertEquals(listOf(a), view.rows[0].titles)
        // Only the row given "source" as its second argument comes out with isSource true.
        assertEquals(listOf(false, true), view.rows.map { it.isSource })
        assertNull(view.hero)
        assertTrue(view.heroes.isEmpty())
        // Here an unknown hero leaves no hero or heroes, and an interval of 1 comes back as 4.
        assertEquals(4, view.heroIntervalSeconds)

        // With no heroes list, the single known hero Rc.b becomes the list, and 99 comes back as
        // 30.
        val fallback = moviesView(shelf.copy(hero = "Rc.b", heroes = emptyList(), heroIntervalSeconds = 99))
        assertEquals(listOf(b), fallback.heroes)
        assertEquals(30, fallback.heroIntervalSeconds)
        // Unknown ids in heroes are skipped, leaving only Rc.a.
        assertEquals(listOf(a), moviesView(shelf.copy(heroes = listOf("ghost", "Rc.a"))).heroes)
    }

    @Test
    fun genreRowsPutTheLargestFirstTiesInGenreOrderAndNoGenreLast() {
        // There are 2 drama titles, 1 action, 1 comedy and 3 with no genre. Drama leads as the
        // largest. Action comes before comedy in their tie even though comedy's title comes first
        // in the list. The three untagged titles come last despite being the largest group.
        val rows = genreRows(
            listOf(film("c1", "c1", "comedy"), film("d1", "d1", "drama", "action"), film("d2", "d2", "drama"),
                film("n1"), film("n2"), film("n3")),
        )
        assertEquals(listOf("genre:drama", "genre:action", "genre:comedy", "genre:none"), rows.map { it.id })
        // A title with two genres (d1) appears in each genre's row.
        assertEquals(listOf("d1", "d2"), ids(rows[0].titles))
        assertEquals(listOf("drama", "action", "comedy", null), rows.map { it.genre })
    }

    @Test
    fun searchMatchesFoldedWordStartsWithTypoToleranceForLongWords() {
        val titles = listOf(film("a", "Amélie"), film("g", "Gladiator"), film("m", "The Matrix"), film("s", "Spider-Man"),
            film("q", "Quiet", "drama"), film("d", "Dracula"))
        // Genre labels for search are the genre with its first letter in capitals.
        val label = { g: String -> g.replaceFirstChar(Char::uppercase) }
        fun found(q: String) = ids(searchMovies(titles, q, label).titles)
        // Blank or punctuation-only queries find nothing.
        assertEquals(emptyList<String>(), found("  "))
        assertEquals(emptyList<String>(), found("-"))
        // Case and accents are folded, so AMELIE finds Amélie.
        assertEquals(listOf("a"), found("AMELIE"))
        // One missing letter still finds the nine-letter Gladiator, but the same slip on the
        // shorter Matrix finds nothing.
        assertEquals(listOf("g"), found("gladiatr"))
        assertEquals(emptyList<String>(), found("matrx"))
        assertEquals(listOf("m"), found("trix"))
        // Word order does not matter, and the hyphen in Spider-Man splits it into words.
        assertEquals(listOf("s"), found("man spider"))
        // A title's name beats a genre label; the genre itself is offered too.
        assertEquals(listOf("d", "q"), found("dra"))
        assertEquals(listOf("drama"), searchMovies(titles, "dra", label).genres)
    }

    @Test
    fun homeRowsOrderTheDeviceRowsAroundTheServersAndRecommendByWatchedGenres() {
        val a = film("Rc.a", "A", "drama")
        val b = film("Rc.b", "B", "comedy")
        val c = film("Rc.c", "C")
        val d = film("Rc.d", "D", "drama")
        // Server rows: a source row, two sections, "mine" without a title, and the added row.
        val server = listOf(
            MovieRowView("src", true, "Prov", listOf(a)), MovieRowView("section:series", false, "S", listOf(b)),
            MovieRowView("section:movies", false, "M", listOf(a)), MovieRowView("mine", false, null, listOf(c)),
            MovieRowView(ADDED_ROW, false, "New", listOf(d)),
        )
        val recent = listOf("Rc.a", "gone")
        // With genre-tagged titles, the device rows follow the added row, and genre rows take the
        // place of section:movies. The source row goes last. The unknown recent id "gone" does not
        // stop the recent row.
        assertEquals(
            listOf(ADDED_ROW, "recent", "recommended", "mine", "genre:drama", "genre:comedy", "genre:none", "section:series", "src"),
            homeRows(MoviesView(null, server, listOf(a, b, c, d)), recent, 1).map { it.id },
        )
        val plain = listOf(film("Rc.x"), film("Rc.y"))
        // Untagged titles give no genre rows and no recent row when nothing was watched.
        // section:movies then stays, ahead of section:series.
        assertEquals(
            listOf(ADDED_ROW, "recommended", "mine", "section:movies", "section:series", "src"),
            homeRows(MoviesView(null, server, plain), emptyList(), 1).map { it.id },
        )
        // Rc.a was watched and is drama, so the unwatched drama Rc.d leads. Rc.b and Rc.c follow,
        // and Rc.a itself is left out.
        val picks = recommendedTitles(listOf(a, b, c, d), recent, 1)
        assertEquals("Rc.d", picks.first().id)
        assertEquals(setOf("Rc.b", "Rc.c", "Rc.d"), ids(picks).toSet())
    }

    @Test
    fun onlyADirectDrmFreeFilmTitlePlaysOnScreen() {
        // Ids starting Rc. and My. pass with a plain stream.
        assertTrue(isDirectFilm(film("Rc.a")))
        assertTrue(isDirectFilm(film("My.a")))
        // No stream, an embed stream, a DRM stream, an "ro." id, country RO or a category list
        // without "movies" each fails.
        assertFalse(isDirectFilm(film("Rc.a", stream = null)))
        assertFalse(isDirectFilm(film("Rc.a", stream = Stream("https://v.example/e", embed = true))))
        assertFalse(isDirectFilm(film("Rc.a", stream = Stream("https://v.example/d", drm = StreamDrm("https://lic.example")))))
        assertFalse(isDirectFilm(film("ro.a")))
        assertFalse(isDirectFilm(film("Rc.a").copy(country = "RO")))
        assertFalse(isDirectFilm(film("Rc.a").copy(categories = listOf("news"))))
    }

    @Test
    fun lengthLabelShowsHoursOnlyFromAnHour() {
        // 85 minutes is 1h 25m, 60 keeps "0m", and under an hour only minutes show.
        assertEquals("1h 25m", lengthLabel(85))
        assertEquals("1h 0m", lengthLabel(60))
        assertEquals("45m", lengthLabel(45))
    }
}
