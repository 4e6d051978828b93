/*
 * Drives TvApi, the radio directory and FavoritesRepository as TvGraph wires them, with TestServer
 * answering each route and recording every request line and body. Calls run inside runBlocking,
 * but work the graph starts in its own scope runs on the main looper, so waitFor pumps that looper
 * until a condition holds. Each test resets the server first and takes the graph from the
 * application.
 */
package com.telnelix.tv.data

import com.telnelix.tv.TestServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** TvApi and the favourites repository as TvGraph builds them, against the test server. */
@RunWith(RobolectricTestRunner::class)
class TvApiJobsTest {
    private lateinit var graph: TvGraph

    @Before
    fun setUp() {
        TestServer.reset()
        graph = TvGraph.get(RuntimeEnvironment.getApplication())
    }

    /**
     * Returns the thrown exception when it is an E, rethrows any other, and fails when the block
     * throws nothing; the throw after fail only satisfies the compiler, since fail looks like a
     * normal Unit call to Kotlin.
     */
    private inline fun <reified E : Exception> failure(block: () -> Unit): E {
        try { block() } catch (e: Exception) { if (e is E) return e; throw e }
        fail("expected ${E::class.simpleName}"); throw AssertionError()
    }

    /** Runs the main looper (the graph's scope) until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // Polls with 10 ms of looper time plus 10 ms of wall time per round, for at most ten
        // seconds, and a timeout lists every request seen.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out; requests: ${TestServer.seen}", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); Thread.sleep(10)
        }
    }

    @Test
    fun signInGivesATokenThatSignsTheNextCallsButNotTheSignIn() = runBlocking {
        TestServer.account()
        val auth = CopyOnWriteArrayList<String>()
        // The sign-in answer is the account overview with a token field spliced in as its first
        // member.
        val login = TestServer.ok(TestServer.overview().replaceFirst("{", "{\"token\":\"${TestServer.TOKEN}\","))
        TestServer.on("POST", "/tv-account/login") { r -> auth += "login ${r.getHeader("Authorization")}"; login }
        TestServer.on("GET", "/tv-account/me") { r -> auth += "me ${r.getHeader("Authorization")}"; TestServer.ok(TestServer.overview()) }
        // A stale token is saved first, so the null header below shows that sign-in sends no token
        // at all rather than the old one.
        graph.saveToken("stale")

        val result = graph.api.login(TestServer.EMAIL, TestServer.PASSWORD)
        graph.saveToken(result.token)
        assertEquals(TestServer.EMAIL, graph.api.me().account.email)
        assertEquals(listOf("login null", "me Bearer ${TestServer.TOKEN}"), auth)
        assertTrue(TestServer.bodies["POST /tv-account/login"]!!.contains("\"password\":\"${TestServer.PASSWORD}\""))
    }

    @Test
    fun countryChannelsFetchesPagesUntilMetaTotal() = runBlocking {
        TestServer.on("GET", "/tv/channels") { r ->
            if (r.path!!.contains("offset=0"))
                // The first page holds two items out of a total of three, so a second page must be
                // fetched.
                TestServer.ok("[${TestServer.channel("ro.a", "A")},${TestServer.channel("ro.b", "B")}]", """{"total":3}""")
            else TestServer.ok("[${TestServer.channel("ro.c", "C")}]", """{"total":3}""")
        }
        assertEquals(listOf("ro.a", "ro.b", "ro.c"), graph.api.countryChannels("RO").map { it.id })
        // The offset moves by the limit, 500, not by the two items received, and paging stops once
        // all three are in hand.
        assertEquals(
            listOf("GET /tv/channels?country=RO&limit=500&offset=0", "GET /tv/channels?country=RO&limit=500&offset=500"),
            TestServer.seen,
        )
    }

    @Test
    fun errorAnswersBecomeApiExceptionsAndSignedAuthFailuresReachTheGraph() = runBlocking {
        TestServer.account()
        val problems = CopyOnWriteArrayList<ApiException>()
        // A collector on Dispatchers.Unconfined starts running at once, so it is already listening
        // before the calls below.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { graph.authProblems.collect { problems += it } }
        graph.saveToken(TestServer.TOKEN)

        val wrong = failure<ApiException> { graph.api.login(TestServer.EMAIL, "wrong") }
        assertEquals(401 to "INVALID_CREDENTIALS", wrong.status to wrong.code)
        assertTrue("an unsigned sign-in is no auth problem", problems.isEmpty())

        TestServer.on("GET", "/tv-account/me") { TestServer.error(403, "DEVICE_REVOKED") }
        val revoked = failure<ApiException> { graph.api.me() }
        // A signed call refused with 403 reaches authProblems only after the graph's scope runs,
        // hence the wait; the caller gets an ApiException with the same code.
        waitFor { problems.isNotEmpty() }
        assertEquals(listOf(403 to "DEVICE_REVOKED"), problems.map { it.status to it.code })
        assertEquals(revoked.code, problems[0].code)

        TestServer.on("GET", "/tv/summary") { MockResponse().setResponseCode(502).setBody("<html>bad gateway</html>") }
        // An error whose body is not JSON still becomes an ApiException, with its code made from
        // the status.
        assertEquals("HTTP_502", failure<ApiException> { graph.api.summary() }.code)

        TestServer.on("GET", "/tv/summary") { MockResponse() }
        // A 2xx with no body still fails, but as a plain IOException.
        val empty = failure<IOException> { graph.api.summary() }
        assertTrue("an empty 2xx body is no API error", empty !is ApiException)
        watch.cancel()
    }

    @Test
    fun favouritesAreSavedOnceAfterTheDelayAndLoadBackWhileClearDropsAPendingSave() = runBlocking {
        // The PUT echoes what it was sent and the GET returns the last PUT body, so load() reads
        // back exactly what the save wrote.
        TestServer.on("PUT", "/tv-account/favorites") { r -> TestServer.ok(TestServer.bodies["PUT ${r.path}"]!!) }
        TestServer.on("GET", "/tv-account/favorites") { TestServer.ok(TestServer.bodies["PUT /tv-account/favorites"] ?: "{}") }
        val station = RadioStation("st1", "Jazz FM", "https://radio.test/jazz")
        val puts = { TestServer.seen.count { it == "PUT /tv-account/favorites" } }

        graph.favorites.toggleChannel("ro.stiri")
        graph.favorites.toggleStation(station)
        // Two toggles made within the delay give no PUT at 600 ms and exactly one by 750 ms: one
        // save covers both changes.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertEquals("no save before the delay", 0, puts())
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS)
        waitFor { puts() == 1 }

        // A second repository on the same api and scope loads from the server, showing the save
        // held both the channel and the station.
        val again = FavoritesRepository(graph.api, graph.scope)
        again.load()
        assertEquals(Favorites(listOf("ro.stiri"), listOf(station)), again.favorites.value)
        assertEquals(graph.favorites.favorites.value, again.favorites.value)

        graph.favorites.toggleChannel("ro.sport")
        graph.favorites.clear()
        // This runs past the 750 ms by which the first save had gone out, so any save left pending
        // would have run.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)
        // Once the graph's scope has nothing left running, a save that was not cancelled has gone out.
        waitFor { graph.scope.coroutineContext.job.children.none() }
        assertEquals("the pending save went out after clear()", 1, puts())
    }

    @Test
    fun radioDirectorySearchesByNameOrCountryAndKeepsValidDistinctStations() = runBlocking {
        TestServer.on("GET", "/json/stations/search") {
            MockResponse().setBody(
                """[{"stationuuid":"s1","name":"Jazz FM","url":"http://x/old","url_resolved":"https://radio.test/jazz","bitrate":128},
                   {"stationuuid":"s1","name":"Jazz FM copy","url":"https://radio.test/1"},
                   {"stationuuid":"s2","name":"JAZZ fm","url":"https://radio.test/2"},
                   {"stationuuid":"  ","name":"Blank","url":"https://radio.test/3"},
                   {"stationuuid":"s4","name":"Ftp","url":"ftp://radio.test/4"},
                   {"stationuuid":"s5","name":"Rock","url_resolved":"","url":"https://radio.test/rock"}]""",
            )
        }
        // A tag search keeps only usable, distinct stations: the second s1 and the same name in
        // other case are dropped, as are a blank id and an ftp URL; url_resolved is preferred, and
        // an empty one falls back to url.
        val found = graph.radioApi.stations("RO", "jazz", null)
        assertEquals(listOf("s1" to "https://radio.test/jazz", "s5" to "https://radio.test/rock"), found.map { it.id to it.url })
        // A name is trimmed and searched without the country code, and both searches ask for up to
        // 200 working stations ordered by click count, highest first.
        graph.radioApi.stations("RO", null, " jazz fm ")
        assertEquals(
            listOf(
                "GET /json/stations/search?countrycode=RO&tag=jazz&hidebroken=true&order=clickcount&reverse=true&limit=200",
                "GET /json/stations/search?name=jazz+fm&hidebroken=true&order=clickcount&reverse=true&limit=200",
            ),
            TestServer.seen,
        )
    }

    @Test
    fun notFoundFallsBackToChannelSearchOrEmptyShelves() = runBlocking {
        TestServer.on("GET", "/tv/channels") { TestServer.ok("[${TestServer.channel("ro.stiri", "Stiri Test")}]") }
        // /tv/search answers not found, so the search falls back to a channel query with the same
        // text, UTF-8 encoded (ș becomes %C8%99).
        assertEquals(listOf("ro.stiri"), graph.api.searchEverywhere("știri tv").channels.map { it.id })
        assertEquals(
            listOf("GET /tv/search?q=%C8%99tiri+tv", "GET /tv/channels?q=%C8%99tiri+tv&limit=200"),
            TestServer.seen,
        )
        // A not-found answer on these shelves gives an empty result, but any other error status is
        // still thrown.
        assertEquals(MoviesShelf(), graph.api.movies())
        assertEquals(emptyList<Channel>(), graph.api.featured())

        TestServer.on("GET", "/tv/featured") { TestServer.error(500, "BOOM") }
        assertEquals(500, failure<ApiException> { graph.api.featured() }.status)
    }
}
