/*
 * Drives the home screen of the running app against the test server. Each test starts signed in
 * and waits for Stiri Test, then clicks, types and lets time pass with pass. It checks the view
 * model state, the server's recorded requests and bodies, and stored preferences. Stepping time
 * explicitly lets the tests check what is sent before and after the search pause, the favourites
 * save and the tour. Tests that open the player leave through leavePlayer, and the last two build
 * a TvViewModel directly with no screen.
 */
package com.telnelix.tv.home

import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import com.telnelix.tv.AppDriver
import com.telnelix.tv.R
import com.telnelix.tv.TestServer
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.TvGraph
import com.telnelix.tv.ui.TvViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The home's jobs, driven from the screen against the test server. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    @Before
    fun setUp() = TestServer.reset()

    /**
     * Stiri Test on screen is the sign that the channel list has loaded.
     */
    private fun home(): AppDriver = AppDriver.startSignedIn().also { it.waitForText("Stiri Test") }

    /**
     * The view model the screen uses, taken from the activity's store.
     */
    private val AppDriver.tv get() = ViewModelProvider(activity)[TvViewModel::class.java]
    /**
     * Clicks the first text on screen that contains [part], for labels that hold more than the
     * name.
     */
    private fun AppDriver.clickContaining(part: String) = click(texts().first { it.contains(part) })
    // A player left open keeps working on the main looper into the next test.
    private fun AppDriver.leavePlayer() { tv.stop(); waitForText("Stiri Test") }
    private fun AppDriver.searches() = TestServer.count("GET /tv/search")

    // The activity is closed while this test's application still holds its receivers and services.
    @After
    fun tearDown() = AppDriver.closeLast()

    @Test
    fun pickingACountryLoadsItsChannels() {
        val app = home()
        // Clicks the current country and then France. The pick loads FR channels, shows one of
        // them, and is kept both in state and in the saved preferences.
        app.clickContaining("Romania")
        app.clickContaining("France")
        app.waitForText("Info France")
        assertTrue(TestServer.seen.any { it.startsWith("GET /tv/channels?country=FR") })
        assertEquals("FR", app.tv.state.value.country)
        assertEquals("FR", TvGraph.get(app.activity).prefs.country)
    }

    @Test
    fun categoryChipsShowOnlyTheirChannels() {
        val app = home()
        app.click("News")
        // Waiting for Sport Test to disappear shows that the filter has been applied.
        app.waitFor(what = "news only") { !app.shows("Sport Test") }
        assertEquals("news", app.tv.state.value.category)
        assertTrue(app.shows("Stiri Test"))
        // There are no favourites yet, so the favourites chip shows its empty message.
        app.click(app.text(R.string.favorites))
        app.waitForText(app.text(R.string.favorites_empty_tv))
        app.click("All")
        app.waitForText("Sport Test")
        assertEquals("all", app.tv.state.value.category)
    }

    @Test
    fun searchWaitsForTwoCharactersAndAPause() {
        TestServer.on("GET", "/tv/search", """{"channels":[${TestServer.channel("xx.found", "Found Channel", "XX")}],"dormant":[]}""")
        val app = home()
        // Types into the first text field; one character starts no search, even after a full
        // second.
        app.type(0, "S")
        app.pass(Duration.ofSeconds(1))
        assertEquals(0, app.searches())
        // Two characters still wait: nothing is sent until 450 ms have passed.
        app.type(0, "St")
        assertEquals(0, app.searches())
        app.pass(Duration.ofMillis(450))
        app.waitForText("Found Channel")
        assertTrue("GET /tv/search?q=St" in TestServer.seen)
    }

    @Test
    fun magicSearchShowsFeaturedThenSuggestionsOrNothingFoundAndPlaysAPick() {
        TestServer.on("GET", "/tv/featured", "[${TestServer.channel("fe.one", "Featured One")}]")
        // Only queries containing Sug get a suggestion; any other query gets an empty list.
        TestServer.on("GET", "/tv/suggest") { r ->
            TestServer.ok(if (r.path!!.contains("q=Sug")) "[${TestServer.channel("su.one", "Suggested One")}]" else "[]")
        }
        val app = home()
        app.click("⌕  " + app.text(R.string.magic_open))
        app.waitForText("Featured One")
        // The magic search field is the last text field on screen, so its index is the field count
        // minus one.
        app.type(app.nodes().count { SemanticsActions.SetText in it.config } - 1, "Sug")
        app.waitForText("Suggested One")
        // The suggest request carries the current country.
        assertTrue("GET /tv/suggest?q=Sug&country=RO" in TestServer.seen)
        app.type(app.nodes().count { SemanticsActions.SetText in it.config } - 1, "Zzq")
        app.waitForText(app.text(R.string.magic_nothing_for, "Zzq"))
        // Typing Sug again brings the suggestion back after the nothing-found message.
        app.type(app.nodes().count { SemanticsActions.SetText in it.config } - 1, "Sug")
        app.waitForText("Suggested One")
        app.click("Suggested One")
        app.waitFor(what = "playing") { app.tv.state.value.playing?.id == "su.one" }
        // A pick from suggestions plays alone: its zap list holds only that channel.
        assertEquals(listOf("su.one"), app.tv.state.value.zapList?.map { it.id })
        app.leavePlayer()
    }

    @Test
    fun askingForAMissingChannelThenAddingItReRunsTheSearch() {
        TestServer.on("GET", "/tv/search", """{"channels":[],"dormant":[]}""")
        // The request as the server reports it before and after it is added.
        val found = """{"id":"r1","query":"Zeta TV","status":"FOUND"}"""
        val added = """{"id":"r1","query":"Zeta TV","status":"ADDED"}"""
        // The user's requests on the server follow each step: the app's reload of them may come after any step.
        TestServer.on("POST", "/tv/requests") { TestServer.on("GET", "/tv/requests/mine", "[$found]"); TestServer.ok(found) }
        TestServer.on("POST", "/tv/requests/r1/add") {
            TestServer.on("GET", "/tv/requests/mine", "[$added]"); TestServer.ok("""{"request":$added,"channelId":"zz.zeta"}""")
        }
        val app = home()
        // The search finds nothing, so the screen offers to ask for the typed name.
        app.type(0, "Zeta TV")
        app.pass(Duration.ofMillis(450))
        app.waitForText("«Zeta TV»")
        app.click(app.text(R.string.request_ask))
        app.waitForText(app.text(R.string.request_add))
        assertEquals("""{"query":"Zeta TV"}""", TestServer.bodies["POST /tv/requests"])
        app.click(app.text(R.string.request_add))
        // Adding returns the new channel id, and the request moves to ADDED both in state and on
        // screen.
        app.waitFor(what = "added") { app.tv.state.value.myRequests.singleOrNull()?.status == "ADDED" }
        app.waitForText(app.text(R.string.request_status_added))
        assertTrue("POST /tv/requests/r1/add" in TestServer.seen)
        // After the add, the search runs again once the pause has passed, making two searches in
        // all.
        app.pass(Duration.ofMillis(450))
        app.waitFor(what = "search re-run") { app.searches() == 2 }
    }

    @Test
    fun aFavouriteIsSavedAfterAPauseAndFillsTheFavouritesChip() {
        val app = home()
        app.click(app.text(R.string.spotlight_add_favorite))
        // Nothing is sent straight away; the save waits for a pause, then PUTs a list that
        // includes ro.stiri.
        assertFalse(TestServer.seen.any { it.startsWith("PUT /tv-account/favorites") })
        app.pass(Duration.ofMillis(700))
        app.waitFor(what = "favourites saved") { TestServer.seen.any { it.startsWith("PUT /tv-account/favorites") } }
        assertTrue(TestServer.bodies["PUT /tv-account/favorites"]!!.contains("\"ro.stiri\""))
        app.click(app.text(R.string.favorites))
        // The favourites chip now lists only the saved channel.
        app.waitFor(what = "favourites only") { app.shows("Stiri Test") && !app.shows("Sport Test") }
        // Adult channels never enter favourites.
        app.tv.toggleFavorite(Channel("ad.x", "Adult X", "RO", adult = true))
        assertEquals(listOf("ro.stiri"), app.tv.state.value.favoriteIds)
    }

    @Test
    fun helpPlaysTheFirstChannelWithTheTourAndBackClosesIt() {
        val app = home()
        app.click(app.text(R.string.tour_help))
        // Help starts the first channel, ro.stiri, and after nine seconds the tour's card shows.
        app.waitFor(what = "the first channel playing") { app.tv.state.value.playing?.id == "ro.stiri" }
        app.pass(Duration.ofSeconds(9))
        app.waitForText(app.text(R.string.tour_tv_info_body))
        // Back closes the tour while the player stays open until leavePlayer.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitFor(what = "tour closed") { !app.shows(app.text(R.string.tour_tv_info_body)) }
        app.leavePlayer()
    }

    @Test
    fun sectionTabsSwitchThePageAndYouTubeOpensOrSaysItIsMissing() {
        val app = home()
        app.click(app.text(R.string.tab_youtube))
        app.waitForText(app.text(R.string.youtube_open))
        assertFalse(app.shows("Stiri Test"))
        app.click(app.text(R.string.youtube_open))
        // The open button starts a store page for the YouTube app, and no missing message shows.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("market://details?id=com.google.android.youtube", started.dataString)
        assertFalse(app.shows(app.text(R.string.youtube_missing)))
        // No app can take any of the intents.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // With every intent refused, the screen says YouTube is missing.
        app.click(app.text(R.string.youtube_open))
        app.waitForText(app.text(R.string.youtube_missing))
        app.click(app.text(R.string.tab_tv))
        app.waitForText("Stiri Test")
    }

    @Test
    fun zapWithoutANeighbourKeepsTheChannel() {
        // A bare view model with no screen, for the zap rules.
        val vm = TvViewModel(RuntimeEnvironment.getApplication())
        val a = Channel("a", "A", "RO")
        // Nothing is playing, so zap does nothing.
        vm.zap(1)
        assertNull(vm.state.value.playing)
        // x is not in its zap list, so no neighbour is found and x keeps playing.
        vm.play(Channel("x", "X", "RO"), listOf(a))
        vm.zap(1)
        assertEquals("x", vm.state.value.playing?.id)
        vm.play(a, listOf(a, Channel("b", "B", "RO")))
        // Going back from the first of two channels wraps to the last, b.
        vm.zap(-1)
        assertEquals("b", vm.state.value.playing?.id)
    }

    @Test
    fun askSendsNothingForAnEmptyKeyAndOnlyOneAtATime() {
        TestServer.account()
        // Answered late, so the ask is still in flight when the next one comes (a quick answer may return before it suspends).
        TestServer.on("POST", "/tv/requests") {
            TestServer.ok("""{"id":"r1","query":"Zeta TV"}""").setHeadersDelay(300, TimeUnit.MILLISECONDS)
        }
        val vm = TvViewModel(RuntimeEnvironment.getApplication())
        // A name with no letters or digits sends nothing and sets no asking key.
        vm.ask(" !? ", null)
        assertNull(vm.state.value.askingKey)
        vm.ask("Zeta TV", null)
        // The key drops case and spaces: Zeta TV becomes zetatv.
        assertEquals("zetatv", vm.state.value.askingKey)
        // This ask comes while the first is still in flight, so it is dropped.
        vm.ask("Other TV", null)
        // Runs the main looper for up to 10 s until the answer lands in the requests list.
        val end = System.currentTimeMillis() + 10_000
        while (vm.state.value.myRequests.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(); Thread.sleep(20)
        }
        assertEquals(listOf("r1"), vm.state.value.myRequests.map { it.id })
        assertNull(vm.state.value.askingKey)
        // Only the first ask reached the server, and the asking key was cleared once it was
        // answered.
        assertEquals(1, TestServer.count("POST /tv/requests"))
    }
}
