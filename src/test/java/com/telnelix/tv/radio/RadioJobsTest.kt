/*
 * Runs the radio features end to end in Robolectric. The app signs in against TestServer, opens
 * the Radio tab and reads the station directory, stream and favourites endpoints that each test
 * registers there. Each station's stream URL points back at the same server, so both search and
 * stream requests can be counted in TestServer.seen. The playback test binds a real RadioService
 * so the app's media controller reaches its session. The sound test drives RadioSoundStore
 * directly over the device volume and stored preferences.
 */
package com.telnelix.tv.radio

import android.content.ComponentName
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import com.telnelix.tv.AppDriver
import com.telnelix.tv.R
import com.telnelix.tv.TestServer
import com.telnelix.tv.data.TvPrefs
import com.telnelix.tv.domain.EqPreset
import com.telnelix.tv.playback.DeviceVolume
import com.telnelix.tv.playback.RadioService
import com.telnelix.tv.playback.RadioSoundStore
import com.telnelix.tv.ui.RadioViewModel
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RadioJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Holds the controller of a service a test created, so tearDown can destroy it; it stays null
     * in tests that start no service.
     */
    private var started: ServiceController<RadioService>? = null

    /**
     * Clears the server's handlers and recorded requests so one test's answers and counts never
     * leak into the next.
     */
    @Before
    fun setUp() = TestServer.reset()

    // Media sessions are registered process-wide by id; the service's goes with it.
    @After
    fun tearDown() { AppDriver.closeLast(); started?.destroy() }

    /**
     * Builds one directory entry whose stream URL ends in /stream/<id>.wav, the path the playback
     * test answers.
     */
    private fun station(id: String, name: String, tags: String) =
        """{"stationuuid":"$id","name":"$name","url":"${TestServer.base}""" +
            """/stream/$id.wav","countrycode":"RO","tags":"$tags","codec":"MP3","bitrate":128}"""

    private val unu = station("s1", "Radio Unu", "pop")
    private val doi = station("s2", "Jazz Doi", "jazz")
    private fun stations(vararg s: String) = MockResponse().setBody(s.joinToString(",", "[", "]"))

    /** Signed in and entitled, on the Radio tab, with the directory answering [answer] for each search path. */
    private fun radioTab(answer: (String) -> MockResponse = { stations(unu, doi) }): AppDriver {
        // Registered before the app starts, so the tab's first search already meets this handler;
        // the tests match on the query string inside the path.
        TestServer.on("GET", "/json/stations/search") { answer(it.path!!) }
        val app = AppDriver.startSignedIn()
        app.waitForText("Stiri Test")
        app.click(app.text(R.string.tab_radio))
        return app
    }

    private fun searches() = TestServer.seen.filter { it.startsWith("GET /json/stations/search") }

    private val AppDriver.radio get() = ViewModelProvider(activity)[RadioViewModel::class.java]

    @Test
    fun browsesTheCountrysStationsByGenreAndNameAndRetriesAFailure() {
        // Starts true so the first directory request gets a 500 and the error state can be checked
        // before any station is shown.
        var down = true
        val app = radioTab { path ->
            when {
                down -> MockResponse().setResponseCode(500)
                "name=unu" in path -> stations(unu)
                "tag=jazz" in path -> stations(doi)
                else -> stations(unu, doi)
            }
        }
        app.waitForText(app.text(R.string.radio_failed))
        // The first search is by the country code RO alone, since no name or genre has been chosen
        // yet.
        assertTrue(TestServer.seen.any { it.startsWith("GET /json/stations/search?countrycode=RO&") })
        down = false
        app.click(app.text(R.string.retry))
        app.waitFor(what = "both stations") { app.shows("Radio Unu") && app.shows("Jazz Doi") }

        // Choosing the genre adds tag=jazz to the country query, and the handler then answers with
        // Jazz Doi alone.
        app.click("Jazz")
        app.waitFor(what = "jazz only") { !app.shows("Radio Unu") && app.shows("Jazz Doi") }
        assertTrue(searches().last(), searches().last().startsWith("GET /json/stations/search?countrycode=RO&tag=jazz&"))

        // Once a name is typed, the country code drops out of the query but the jazz tag stays, as
        // radioSearchPath builds it.
        app.type(0, "unu")
        // Advances time by half a second before expecting the name search to have gone out.
        app.pass(Duration.ofMillis(500))
        app.waitFor(what = "the search result") { app.shows("Radio Unu") && !app.shows("Jazz Doi") }
        assertTrue(searches().last(), searches().last().startsWith("GET /json/stations/search?name=unu&tag=jazz&"))
    }

    @Test
    fun aStationPlaysInTheSessionServiceReplaysAfterAFailureAndStops() {
        // Until this is set the stream answers 503, so the first tune-in fails and the error state
        // shows.
        var onAir = false
        TestServer.on("GET", "/stream/s1.wav") {
            if (onAir) MockResponse().setBody(Buffer().write(wav())) else MockResponse().setResponseCode(503)
        }
        // Robolectric's service binding stands in for the system: the controller connects to this service.
        val service = Robolectric.buildService(RadioService::class.java).create().also { started = it }.get()
        // Any bindService for RadioService now returns the binder this service gives for the media
        // session interface, which is how the app's controller reaches service.sessions.
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName(context, RadioService::class.java), service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        val app = radioTab()
        app.waitForText("Radio Unu")
        app.click("Radio Unu")
        assertEquals("s1", app.radio.playback.value.station?.id)
        app.waitFor(what = "the station in the service") { service.sessions.singleOrNull()?.player?.currentMediaItem?.mediaId == "s1" }
        val player = service.sessions.single().player
        assertTrue(player.playWhenReady)
        // The 503 stream makes the player fail, which shows as the radio error text and sets
        // hasFailed.
        app.waitForText(app.text(R.string.radio_error))
        assertTrue(app.radio.playback.value.hasFailed)

        // The mini player's play button tunes a failed station in again.
        onAir = true
        // Counts the stream requests made so far, so the replay can be shown to fetch the stream
        // again.
        val tries = TestServer.seen.count { it == "GET /stream/s1.wav" }
        app.click(app.text(R.string.radio_play))
        // The one-second WAV from wav() is finite, so the player reaches STATE_ENDED once it has
        // played through.
        app.waitFor(what = "the stream played through") { player.playbackState == Player.STATE_ENDED }
        assertTrue(TestServer.seen.count { it == "GET /stream/s1.wav" } > tries)
        assertFalse(app.radio.playback.value.hasFailed)

        // Stopping clears the view model's station and empties the session player's playlist.
        app.click(app.text(R.string.radio_stop))
        app.waitFor(what = "the mini player gone") { !app.shows(app.text(R.string.radio_stop)) }
        assertEquals(null, app.radio.playback.value.station)
        assertEquals(0, player.mediaItemCount)
    }

    @Test
    fun aFavouriteStationIsSavedWithTheTvFavouritesAndListedUnderFavourites() {
        val app = radioTab()
        app.waitForText("Jazz Doi")
        // Toggled on the view model directly rather than through the list; s1 is Radio Unu.
        app.radio.toggleFavorite(app.radio.state.value.stations.first { it.id == "s1" })
        app.pass(Duration.ofMillis(800))
        // The favourites body carries both the station's name and its id as a quoted JSON string.
        app.waitFor(what = "the favourites saved") { TestServer.bodies["PUT /tv-account/favorites"].orEmpty().contains("Radio Unu") }
        assertTrue(TestServer.bodies["PUT /tv-account/favorites"]!!.contains("\"s1\""))

        app.click(app.text(R.string.favorites))
        app.waitFor(what = "favourites only") { app.shows("Radio Unu") && !app.shows("Jazz Doi") }
    }

    @Test
    fun theSoundSettingsChangeVolumeMuteAndEqualizerAndAreKept() {
        // Uses real preferences and device volume in the Robolectric context, so the second store
        // at the end reads what the first one saved.
        val prefs = TvPrefs(context)
        val device = DeviceVolume(context)
        val store = RadioSoundStore(prefs, device)
        val before = device.read().index
        store.stepVolume(2)
        store.toggleMute()
        // ROCK's gains are 4, 2, -2, 2, 4; setting band 0 to -5 gives the list asserted below and
        // turns the preset into CUSTOM.
        store.setPreset(EqPreset.ROCK)
        store.setBand(0, -5)
        assertEquals(before + 2, device.read().index)
        assertTrue(store.state.value.isMuted)
        assertEquals(listOf(-5, 2, -2, 2, 4), store.state.value.gainsDb)

        // A fresh store over new TvPrefs reads back the mute, the CUSTOM preset and the edited
        // gains.
        val restored = RadioSoundStore(TvPrefs(context), device).state.value
        assertTrue(restored.isMuted)
        assertEquals(EqPreset.CUSTOM, restored.preset)
        assertEquals(listOf(-5, 2, -2, 2, 4), restored.gainsDb)
    }

    /** One second of silence as 8 kHz mono 16-bit PCM. */
    private fun wav(): ByteArray {
        // The 16000 data bytes are 8000 samples of 2 bytes, one second at 8 kHz; the RIFF size is
        // 36 plus that, which counts the header after its first 8 bytes.
        val data = 16000
        // WAV fields are little-endian; the fmt chunk gives PCM format 1, one channel, 8000
        // samples per second, 16000 bytes per second, 2-byte frames and 16 bits per sample. The
        // zero-filled body is silence.
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data).array()
    }
}
