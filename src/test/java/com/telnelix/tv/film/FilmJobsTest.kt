/*
 * Drives the film player end to end on Robolectric. Each test sets up the test server, and
 * sometimes saved progress or subtitle preferences, then starts the signed-in app with start and
 * opens a title with play. It then sets a PageTime on the remembered PageFilm to move the overlay
 * along, and checks the player, the view model state, the server's recorded requests and
 * SharedPreferences. remembered finds that PageFilm by reading the Compose slot table through
 * reflection. play must therefore come after start, and any time must be set after play.
 */
package com.telnelix.tv.film

import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.tooling.CompositionData
import androidx.compose.runtime.tooling.CompositionGroup
import androidx.lifecycle.ViewModelProvider
import com.telnelix.tv.AppDriver
import com.telnelix.tv.R
import com.telnelix.tv.TestServer
import com.telnelix.tv.data.MovieProgress
import com.telnelix.tv.domain.PageTime
import com.telnelix.tv.domain.parseFoundEpisodes
import com.telnelix.tv.playback.TvAudioService
import com.telnelix.tv.ui.PageFilm
import com.telnelix.tv.ui.TvViewModel
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The film jobs, played through TvViewModel as TvApp plays them. There is no decoder here, so where the overlay needs
 * a playing position the test sets the PageFilm that PlayerScreen keeps, as the player's poll would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp")
class FilmJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every access reads the subtitles preferences afresh and sees what the panel has
     * just written.
     */
    private val subtitlePrefs get() = context.getSharedPreferences("subtitles", 0)

    @Before
    fun setUp() {
        TestServer.reset()
        // The media session service cannot bind here; the player screen goes on without it.
        shadowOf(context).declareComponentUnbindable(ComponentName(context, TvAudioService::class.java))
    }

    /**
     * Builds one title's JSON with a single stream served by the test server. [extra] is spliced
     * in just before the closing brace, so it must begin with a comma. For example,
     * title("Rc.film1", "Film One") streams from /films/Rc.film1.m3u8.
     */
    private fun title(id: String, name: String, extra: String = "", category: String = "movies") =
        """{"id":"$id","name":"$name","country":"XX","categories":["$category"],"year":2020,"duration":100,""" +
            """"streams":[{"url":"${TestServer.base}/films/$id.m3u8"}]$extra}"""

    @After
    fun tearDown() = AppDriver.closeLast()

    /**
     * Serves exactly [titles] as the channel list, signs in and starts the app, then waits until
     * the view model holds as many channels as were given.
     */
    private fun start(vararg titles: String): Pair<AppDriver, TvViewModel> {
        TestServer.account()
        TestServer.on("GET", "/tv/channels") {
            // The paging metadata gives total equal to the list size with offset 0, so the whole
            // list arrives in one page.
            TestServer.ok(titles.joinToString(",", "[", "]"), """{"total":${titles.size},"limit":500,"offset":0}""")
        }
        TestServer.signedIn(context)
        val app = AppDriver.start()
        val tvVm = ViewModelProvider(app.activity)[TvViewModel::class.java]
        app.waitFor(60, "the titles") { tvVm.state.value.channels.size == titles.size }
        return app to tvVm
    }

    /** Plays [id] (in its row when [inRow]) and returns the PageFilm the player screen keeps for it. */
    private fun AppDriver.play(tvVm: TvViewModel, id: String, inRow: Boolean = false): PageFilm {
        val all = tvVm.state.value.channels
        // takeIf passes the whole list as the row only when inRow is true and null otherwise.
        // nextInRow gives null for a null row, so up next needs inRow.
        tvVm.play(all.first { it.id == id }, all.takeIf { inRow })
        var film: PageFilm? = null
        // The PageFilm exists in composition only once the player screen has composed, so this
        // polls the slot table until one appears and takes the first found.
        waitFor(60, "the film") { film = remembered(PageFilm::class.java).firstOrNull(); film != null }
        return film!!
    }

    /** Objects of [type] remembered in the activity's composition. */
    private fun <T> AppDriver.remembered(type: Class<T>): List<T> {
        val out = mutableListOf<T>()
        // Collects every slot value of [type] in a group and, recursively, in all its child
        // groups.
        fun walk(g: CompositionGroup) {
            g.data.forEach { if (type.isInstance(it)) out += type.cast(it) }
            g.compositionGroups.forEach(::walk)
        }
        // Flattens the view tree depth first, listing each view before its children.
        fun views(v: View): List<View> = listOf(v) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        for (v in views(activity.window.decorView)) {
            // Only views hosting a Compose composition carry this tag; the others are skipped.
            val wrapped = v.getTag(androidx.compose.ui.R.id.wrapped_composition_tag) ?: continue
            // Reads private fields by name: original, then the first field whose name starts with
            // slotTable. A change to those Compose runtime field names makes this throw.
            val composition = wrapped.javaClass.getDeclaredField("original").apply { isAccessible = true }.get(wrapped)
            val table = composition.javaClass.declaredFields.first { it.name.startsWith("slotTable") }
                .apply { isAccessible = true }.get(composition) as CompositionData
            table.compositionGroups.forEach(::walk)
        }
        return out
    }


    @Test
    fun filmBarTogglesPlayAndSeeksTenSeconds() {
        val (app, tvVm) = start(title("Rc.film1", "Film One"))
        val film = app.play(tvVm, "Rc.film1")
        // A 30 s position in a 600 s title brings up the film bar; the forward button's label is
        // the sign that the bar is showing.
        film.time = PageTime(30.0, 600.0, true, false)
        app.waitForText(app.text(R.string.film_forward_10))
        val player = film.player!!
        // Reads the player's current intent first, so the toggle is checked against whatever state
        // the player started in.
        val wanted = player.playWhenReady
        app.click(app.text(R.string.movies_play))
        assertEquals(!wanted, player.playWhenReady)
        val at = player.currentPosition
        app.click(app.text(R.string.film_forward_10))
        // Positions are in milliseconds, so the ten-second step is 10_000.
        assertEquals(at + 10_000, player.currentPosition)
        app.click(app.text(R.string.film_back_10))
        assertEquals(at, player.currentPosition)
    }

    @Test
    fun openingATitleResumesAtItsSavedPlace() {
        // Saved at 60 s of 600 s. resumePosition rewinds three seconds, so the seek lands on
        // 57_000.
        MovieProgress(context).keep("Rc.film1", 60_000, 600_000)
        val (app, tvVm) = start(title("Rc.film1", "Film One"))
        val film = app.play(tvVm, "Rc.film1")
        film.time = PageTime(0.0, 600.0, true, false)
        app.waitFor(what = "the resume seek") { film.player?.currentPosition == 57_000L }
    }

    @Test
    fun upNextPlaysTheNextTitleOfTheRowAtTheEnd() {
        val progress = MovieProgress(context)
        // Progress kept for the first title, checked after the switch to see that it was reset to
        // 0.
        progress.keep("Rc.film1", 100_000, 600_000)
        val (app, tvVm) = start(title("Rc.film1", "Film One"), title("Rc.film2", "Film Two"))
        val film = app.play(tvVm, "Rc.film1", inRow = true)
        // Ten seconds left of 600 puts the title in its last minute, so the up-next card appears
        // naming the row's next title.
        film.time = PageTime(590.0, 600.0, true, false)
        app.waitForText(app.text(R.string.film_next_title).uppercase())
        assertTrue(app.shows("Film Two"))
        // With 0.2 s left, up next is due, so the view model moves on to Rc.film2.
        film.time = PageTime(599.8, 600.0, true, false)
        app.waitFor(what = "the next title") { tvVm.state.value.playing?.id == "Rc.film2" }
        assertEquals(0L, progress.get("Rc.film1"))
    }

    @Test
    fun episodesPanelPlaysAnEpisodeAndSeasonPagesAreReported() {
        // Episode JSON with its own stream. The show lists episode 2 before 1, so playback order
        // must come from season and number.
        fun ep(n: Int) = """{"season":1,"number":$n,"title":"Part $n","stream":{"url":"${TestServer.base}/films/e$n.m3u8"}}"""
        val page = "https://site.example/show/s2"
        // The last argument makes the title a series. The extra adds two episodes and a page for
        // season 2, whose episodes are not listed yet.
        val series = title("Rc.show", "Show", ""","episodes":[${ep(2)},${ep(1)}],"seasonPages":[{"season":2,"url":"$page"}]""", "series")
        TestServer.on("POST", "/tv/titles/Rc.show/season-episodes", """{"added":1}""")
        val (app, tvVm) = start(series)
        app.play(tvVm, "Rc.show")
        // Playing a series starts its first episode, whose id is the show id, a tilde and sNeN.
        assertEquals("Rc.show~s1e1", tvVm.state.value.playing!!.id)
        // The episodes button is labelled with the current season and episode.
        app.click("S1 E1 · " + app.text(R.string.film_episodes))
        app.waitForText("Part 2")
        // Season 2 is offered through its page even though it has no episodes yet.
        assertTrue(app.shows(app.text(R.string.episode_season, 2)))
        app.click("E2")
        app.waitFor(what = "episode 2") { tvVm.state.value.playing?.id == "Rc.show~s1e2" }

        // Feeds in episodes found on the season page. The view model posts their URLs to the
        // server and reloads the title by id, which the two checks below observe.
        tvVm.readSeason(tvVm.state.value.playing!!, page, parseFoundEpisodes("""eps:[{"n":1,"u":"$page/e1"}]""")!!)
        app.waitFor(what = "the refresh") { TestServer.seen.any { it.startsWith("GET /tv/channels?ids=") } }
        assertTrue(TestServer.bodies["POST /tv/titles/Rc.show/season-episodes"]!!.contains("$page/e1"))
    }

    @Test
    fun romanianSubtitlesShowAtTheirTimeAndThePanelSavesTheirLook() {
        // A single cue, shown from 12 s to 14 s.
        TestServer.on("GET", "/tv/subtitle/Rc.film1") { MockResponse().setBody("WEBVTT\n\n00:00:12.000 --> 00:00:14.000\nSalut lume\n") }
        val (app, tvVm) = start(title("Rc.film1", "Film One", ""","subtitle":"ro""""))
        val film = app.play(tvVm, "Rc.film1")
        film.time = PageTime(0.0, 600.0, true, false)
        app.waitForText(app.text(R.string.film_subtitles))
        // At 0 s no cue is due; a seek to 12.5 s falls inside the cue, so its text shows.
        assertFalse(app.shows("Salut lume"))
        film.player!!.seekTo(12_500)
        app.waitForText("Salut lume")

        app.click(app.text(R.string.film_subtitles))
        // One press of size moves to large and one press of colour moves to yellow; these are
        // saved as 2 and 1. Show then turns subtitles off.
        app.click(app.text(R.string.subs_size))
        app.waitForText(app.text(R.string.subs_size_large))
        app.click(app.text(R.string.subs_color))
        app.waitForText(app.text(R.string.subs_yellow))
        app.click(app.text(R.string.subs_show))
        app.waitFor(what = "subtitles off") { subtitlePrefs.getBoolean("off", false) }
        assertEquals(2, subtitlePrefs.getInt("size", -1))
        assertEquals(1, subtitlePrefs.getInt("color", -1))
    }

    @Test
    fun laterStepsTheDelayUpToItsLimitAndResetClearsIt() {
        // Starts the saved delay one second below 60_000 ms, the limit the later button stops at.
        subtitlePrefs.edit().putInt("delay_Rc.film1", 59_000).commit()
        TestServer.on("GET", "/tv/subtitle/Rc.film1") { MockResponse().setBody("WEBVTT\n\n00:00:12.000 --> 00:00:14.000\nSalut lume\n") }
        val (app, tvVm) = start(title("Rc.film1", "Film One", ""","subtitle":"ro""""))
        val film = app.play(tvVm, "Rc.film1")
        film.time = PageTime(0.0, 600.0, true, false)
        app.waitForText(app.text(R.string.film_subtitles))
        app.click(app.text(R.string.film_subtitles))
        // Each later press adds half a second: 59.0, then 59.5, then 60.0. The third press stays
        // at 60.0 s.
        app.waitForText("+59.0 s")
        app.click(app.text(R.string.subs_later))
        app.waitForText("+59.5 s")
        app.click(app.text(R.string.subs_later))
        app.waitForText("+60.0 s")
        app.click(app.text(R.string.subs_later))
        assertEquals(60_000, subtitlePrefs.getInt("delay_Rc.film1", 0))
        // Reset removes the key rather than storing zero.
        app.click(app.text(R.string.subs_sync_reset))
        app.waitFor(what = "the reset") { !subtitlePrefs.contains("delay_Rc.film1") }
    }
}
