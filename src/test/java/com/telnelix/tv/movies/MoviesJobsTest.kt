/*
 * Drives the Movies tab end to end under Robolectric. Each test registers answers on the shared
 * TestServer, starts the app signed in through moviesTab, then clicks, types and waits on
 * on-screen text. The shelf JSON built from film() feeds every test. loads() counts shelf requests
 * in TestServer.seen, so a test can tell a reload from a kept shelf. The playing extension reads
 * which title id the activity's TvViewModel holds as playing. setUp clears the server before each
 * test and tearDown closes the last driver, so routes and requests never carry over between tests.
 */
package com.telnelix.tv.movies

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.telnelix.tv.AppDriver
import com.telnelix.tv.R
import com.telnelix.tv.TestServer
import com.telnelix.tv.data.MovieProgress
import com.telnelix.tv.ui.TvViewModel
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Duration

/** The Movies tab's jobs through MainActivity: browse the shelf, a title's details, search, play, add and remove own titles. */
@RunWith(RobolectricTestRunner::class)
class MoviesJobsTest {
    /**
     * The Robolectric application, used to record watch progress before the app starts so the app
     * reads it on launch.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestServer.reset()

    // The player is released while this test's application still holds its receivers.
    @After
    fun tearDown() = AppDriver.closeLast()

    /**
     * Builds one title's JSON. The genre goes into categories as "genre" plus the name, and the id
     * names its stream path: film("Rc.alpha", "Alpha Movie", "action") streams at
     * base/v/Rc.alpha.mp4 and describes itself as "About Alpha Movie", the text the billboard
     * tests wait for.
     */
    private fun film(id: String, name: String, genre: String) =
        """{"id":"$id","name":"$name","country":"XX","categories":["movies","genre$genre"],"description":"About $name",""" +
            """"streams":[{"url":"${TestServer.base}/v/$id.mp4"}]}"""

    /**
     * Four titles, two tagged action and two drama. There is one server row "mine" holding
     * Mine.one, and two heroes that turn every 4 seconds.
     */
    private val shelf = """{"titles":[${film("Rc.alpha", "Alpha Movie", "action")},${film("Rc.beta", "Beta Movie", "action")},""" +
        """${film("Rc.gamma", "Gamma Story", "drama")},${film("Mine.one", "My Own Film", "drama")}],""" +
        """"rows":[{"id":"mine","ids":["Mine.one"]}],"heroes":["Rc.alpha","Rc.beta"],"heroIntervalSeconds":4}"""

    /** Signed in and entitled, on the Movies tab, with the shelf answering [answer]. */
    private fun moviesTab(answer: () -> MockResponse = { TestServer.ok(shelf) }): AppDriver {
        // The route is registered before the app starts, so the first shelf request already has an
        // answer. answer is called on each request, so a test can change later answers by flipping
        // a captured flag.
        TestServer.on("GET", "/tv/movies") { answer() }
        val app = AppDriver.startSignedIn()
        // The home screen's channel is waited for first, so the tab click lands on a loaded
        // screen.
        app.waitForText("Stiri Test")
        app.click(app.text(R.string.tab_movies))
        return app
    }

    /**
     * Counts shelf fetches: 1 after opening the tab, 2 once something makes the shelf reload.
     */
    private fun loads() = TestServer.seen.count { it == "GET /tv/movies" }

    /**
     * The id of what the view model is playing, or null when nothing plays.
     */
    private val AppDriver.playing get() = ViewModelProvider(activity)[TvViewModel::class.java].state.value.playing?.id

    @Test
    fun browsesTheShelfAndSeesMoreOfARowWithoutRefetchingAFreshShelf() {
        val app = moviesTab()
        app.waitFor(what = "the billboard and the first row") { app.shows("About Alpha Movie") && app.shows("Recommended") }
        // The heroes turn while the billboard shows, though Play holds the focus.
        app.pass(Duration.ofSeconds(4))
        app.waitForText("About Beta Movie")
        // Robolectric's screen holds the billboard and one row: the page scrolls down to the genre rows (billboard, picks, mine, Action).
        app.nodes().first { SemanticsActions.ScrollToIndex in it.config }.config[SemanticsActions.ScrollToIndex].action!!.invoke(3)
        app.waitForText("Action")
        app.click(app.text(R.string.movies_see_more))
        // Only action titles remain: Beta is shown and the drama Gamma is gone, so the list is
        // filtered by the row's genre.
        app.waitFor(what = "the action titles") { app.shows("Beta Movie") && !app.shows("Gamma Story") }
        app.click(app.text(R.string.tab_tv))
        app.click(app.text(R.string.tab_movies))
        app.waitForText("Alpha Movie")
        // Leaving for the TV tab and coming back reuses the loaded shelf, so the count stays at
        // one request.
        assertEquals(1, loads())
    }

    @Test
    fun aFailedLoadOffersRetry() {
        var down = true
        // The first request gets a 500. After down is cleared, the Retry request gets the shelf.
        val app = moviesTab { if (down) MockResponse().setResponseCode(500) else TestServer.ok(shelf) }
        app.waitForText(app.text(R.string.movies_failed))
        down = false
        app.click(app.text(R.string.retry))
        app.waitForText("Alpha Movie")
    }

    @Test
    fun opensATitlesDetailsAndPlaysIt() {
        // A film watched before heads the first row.
        MovieProgress(context).touch("Rc.gamma")
        val app = moviesTab()
        app.waitForText("Continue watching")
        // The details button's label has a symbol and two spaces before the string resource, so
        // the click must match that whole text.
        app.click("\u24d8  " + app.text(R.string.movies_details))
        app.waitForText("About Alpha Movie")
        app.click(app.text(R.string.movies_play))
        app.waitFor(what = "the film playing") { app.playing == "Rc.alpha" }
    }

    @Test
    fun searchesTitlesByNameAndPlaysAFoundOne() {
        val app = moviesTab()
        app.waitForText("Alpha Movie")
        app.click(app.text(R.string.cd_search))
        // A query that matches no title shows the no-results text rather than an empty list.
        app.type(0, "zzzz")
        app.waitForText(app.text(R.string.movies_no_results))
        app.type(0, "gamma")
        // "gamma" must keep Gamma Story and drop the others, shown here by Beta Movie's absence.
        app.waitFor(what = "the found title") { app.shows("Gamma Story") && !app.shows("Beta Movie") }
        app.click("Gamma Story")
        app.waitFor(what = "the found title playing") { app.playing == "Rc.gamma" }
    }

    @Test
    fun addsAnOwnTitleByLinkAndShowsWhyTheServerRefusedOne() {
        var refuse = true
        val app = moviesTab()
        // Registered after start but before the sheet opens, so the first POST gets the 422 and a
        // later one gets the added film.
        TestServer.on("POST", "/tv/movies/mine") {
            if (refuse) TestServer.error(422, "TV_LINK_NO_STREAM") else TestServer.ok(film("Mine.two", "Added Film", "drama"))
        }
        app.waitForText("Alpha Movie")
        app.click(app.text(R.string.cd_movies_add))
        app.type(0, "not a link")
        app.click(app.text(R.string.add_movie_go))
        app.waitForText(app.text(R.string.add_movie_err_invalid))
        // An invalid link is refused on the device: no POST reaches the server.
        assertFalse(TestServer.seen.any { it.startsWith("POST /tv/movies/mine") })

        app.type(0, "video.example/film")
        // Typing again clears the invalid-link error before anything is sent.
        assertFalse(app.shows(app.text(R.string.add_movie_err_invalid)))
        app.click(app.text(R.string.add_movie_go))
        app.waitForText(app.text(R.string.add_movie_err_nostream))
        assertEquals("""{"link":"https://video.example/film","section":"movies"}""", TestServer.bodies["POST /tv/movies/mine"])
        refuse = false
        app.click(app.text(R.string.add_movie_go))
        // A successful add both closes the sheet and fetches the shelf a second time.
        app.waitFor(what = "the sheet closed and the shelf reloaded") {
            loads() == 2 && !app.shows(app.text(R.string.add_movie_title))
        }
    }

    @Test
    fun removesAnOwnTitleAfterALongPressInMyList() {
        val app = moviesTab()
        // The delete answers an empty JSON object.
        TestServer.on("DELETE", "/tv/movies/mine/Mine.one", "{}")
        app.waitForText("Alpha Movie")
        app.click(app.text(R.string.movies_tab_mine))
        app.waitForText("My Own Film")
        // The semantics node whose Text holds the card's title.
        val card = app.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "My Own Film" } }
        // Walks from that node up through its parents to the first one that carries OnLongClick,
        // then invokes the long press directly.
        generateSequence(card) { it.parent }.first { SemanticsActions.OnLongClick in it.config }
            .config[SemanticsActions.OnLongClick].action!!.invoke()
        app.waitForText(app.text(R.string.movie_remove_title))
        app.click(app.text(R.string.movie_remove))
        // Confirming sends the DELETE for Mine.one and then reloads the shelf.
        app.waitFor(what = "the delete and the reload") { "DELETE /tv/movies/mine/Mine.one" in TestServer.seen && loads() == 2 }
    }
}
