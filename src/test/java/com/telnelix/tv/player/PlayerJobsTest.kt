/*
 * Drives the live player end to end through AppDriver under Robolectric. setUp clears TestServer,
 * sets up the account, serves two live playlists, signs in, marks the TV tour seen and grants the
 * notification permission. openPlayer then picks a channel on home and waits for the server line
 * that shows the engine has tuned it. Tests press keys, buttons and back, and use
 * AppDriver.controller to step the activity through leaving, stopping and returning. They then
 * check the view model, prefs, PlayerHost flags, TvBackground.player and TvAudioService.
 * channels() and stiri() replace the channel list when a test needs no streams or two named
 * servers.
 */
package com.telnelix.tv.player

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.KeyEvent
import androidx.lifecycle.ViewModelProvider
import com.telnelix.tv.AppDriver
import com.telnelix.tv.R
import com.telnelix.tv.TestServer
import com.telnelix.tv.data.TvGraph
import com.telnelix.tv.domain.SoundMode
import com.telnelix.tv.playback.PlayerHost
import com.telnelix.tv.playback.TvAudioService
import com.telnelix.tv.playback.TvBackground
import com.telnelix.tv.ui.TvViewModel
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The live player's jobs, from a channel picked on the home screen, against the test server. */
@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read goes through TvGraph to the prefs the running app writes.
     */
    private val prefs get() = TvGraph.get(ctx).prefs

    @Before
    fun setUp() {
        TestServer.reset()
        TestServer.account()
        // Each answer is a playlist naming one 6-second segment. No route here serves that
        // segment, which the give-up test relies on.
        live("/live/ro.stiri.m3u8"); live("/live/ro.sport.m3u8")
        TestServer.signedIn(ctx)
        prefs.tvTourSeen = true
        // Asked once off TV; granted here, so no permission dialog holds the player's Home handling.
        shadowOf(ctx).grantPermissions("android.permission.POST_NOTIFICATIONS")
    }

    private fun live(path: String) = TestServer.on("GET", path) {
        MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl")
            .setBody("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\nseg0.ts\n")
    }

    /**
     * Sets a system feature on the shadow package manager. Tests call it before starting the app,
     * so the app sees the feature from launch.
     */
    private fun feature(name: String) = shadowOf(ctx.packageManager).setSystemFeature(name, true)

    private val AppDriver.tv get() = ViewModelProvider(activity)[TvViewModel::class.java]

    /** Home, then the picked channel's player, with the engine on that channel (its server line shows). */
    private fun openPlayer(servers: Int = 1, pick: String = "Stiri Test"): AppDriver {
        val app = AppDriver.start()
        app.waitForText(pick)
        app.click(pick)
        app.waitFor(what = "the server line") { app.texts().any { it.startsWith("Server ") && it.contains("/$servers · ") } }
        return app
    }

    @After
    fun tearDown() = AppDriver.closeLast()

    /**
     * Serves a single page of channels whose total equals the number of JSON objects given.
     */
    private fun channels(vararg json: String) = TestServer.on("GET", "/tv/channels") {
        TestServer.ok(json.joinToString(",", "[", "]"), """{"total":${json.size},"limit":500,"offset":0}""")
    }

    /**
     * Takes the test server's JSON for ro.stiri and swaps its streams array for the given text; an
     * empty string leaves "streams":[].
     */
    private fun stiri(streams: String) =
        TestServer.channel("ro.stiri", "Stiri Test").replace(Regex("\"streams\":\\[.*]"), "\"streams\":[$streams]")

    /**
     * Sends a full press, down then up, through the activity, then one waitFor pass before the
     * test goes on.
     */
    private fun AppDriver.key(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        waitFor { true }
    }

    /**
     * Back goes through the activity's dispatcher, as the system would send it.
     */
    private fun AppDriver.back() { activity.onBackPressedDispatcher.onBackPressed(); waitFor { true } }

    @Test
    fun pickedChannelLoadsItsStreamAndShowsTheInfoBar() {
        val app = openPlayer()
        app.waitFor(what = "the probe of the stream") { "GET /live/ro.stiri.m3u8" in TestServer.seen }
        assertEquals("ro.stiri", app.tv.state.value.playing?.id)
        assertEquals("ro.stiri", prefs.lastChannelId)
        // The stream here has no name, so the server label shows the test server's host.
        val host = java.net.URI(TestServer.base).host
        // One server of one, in automatic mode.
        assertTrue(app.shows(app.text(R.string.server_short, 1, 1, host) + " · " + app.text(R.string.auto_short)))
        assertTrue(app.shows("RO · News"))
        // On a phone the bar has buttons and no zap hint; no guide came, so no guide button.
        assertTrue(app.shows(app.text(R.string.next_channel)))
        assertFalse(app.shows(app.text(R.string.zap_hint)))
        assertFalse(app.shows(app.text(R.string.guide_title)))
        // Playback is active on PlayerHost once the channel is tuned.
        assertTrue(PlayerHost.playing.value.isActive)
    }

    @Test
    fun onTvTheInfoBarShowsTheZapHintInsteadOfButtons() {
        // Leanback is set before start, so the app launches with the TV home and bar.
        feature(PackageManager.FEATURE_LEANBACK)
        val app = openPlayer(pick = "Watch") // the TV home's spotlight on the first channel
        app.waitForText(app.text(R.string.zap_hint))
        assertFalse(app.shows(app.text(R.string.next_channel)))
    }

    @Test
    fun channelKeysAndBarButtonsZap() {
        val app = openPlayer()
        // Channel up moves to the next channel in the list, Sport Test.
        app.key(KeyEvent.KEYCODE_CHANNEL_UP)
        app.waitFor(what = "zap to Sport Test") { app.tv.state.value.playing?.id == "ro.sport" }
        app.waitFor(what = "the next stream") { "GET /live/ro.sport.m3u8" in TestServer.seen }
        app.waitForText("Sport Test")
        // The bar's previous-channel button moves back to Stiri Test.
        app.click(app.text(R.string.prev_channel))
        app.waitFor(what = "zap back") { app.tv.state.value.playing?.id == "ro.stiri" }
    }

    @Test
    fun aChannelWithoutStreamsFailsAtOnce() {
        // The channel is served with an empty streams list.
        channels(stiri(""))
        val app = AppDriver.start()
        app.waitForText("Stiri Test")
        app.click("Stiri Test")
        // With nothing to tune, the failed view shows without waiting on any timeout, and it
        // offers no server choice.
        app.waitForText(app.text(R.string.channel_failed))
        assertFalse(app.shows(app.text(R.string.choose_server)))
    }

    @Test
    fun autoModeGivesUpOnAServerThatNeverPlaysAndRetryTunesAgain() {
        // The playlist answers but its segments do not: the engine tries its only server round after round, then fails.
        val app = openPlayer()
        // Rounds of start timeouts can take long, hence the 60-second limit.
        app.waitForText(app.text(R.string.channel_failed), seconds = 60)
        assertFalse(app.shows(app.text(R.string.choose_server)))
        // A single non-page server gets neither a server choice nor a page offer.
        assertFalse(app.shows(app.text(R.string.show_page)))
        // Counts every request under /live/, playlists and segments alike.
        fun streamAsks() = TestServer.count("GET /live/")
        app.pass(Duration.ofMillis(500))
        val asked = streamAsks()
        app.pass(Duration.ofMillis(2_000))
        // After failing, the player must not keep asking: the count taken after half a second
        // stays the same two seconds later.
        assertEquals("nothing loads while failed", asked, streamAsks())
        // Retry tunes the server again; it fails again just as fast, so only the new asking is checked.
        app.click(app.text(R.string.retry))
        app.waitFor(what = "the stream asked again") { streamAsks() > asked }
    }

    @Test
    fun serversPanelListsBothAndAManualPickThatFailsOffersTheOthers() {
        // Two servers named Alpha and Beta. Beta's playlist path has no route, so tuning it fails.
        channels(stiri("""{"url":"${TestServer.base}/live/ro.stiri.m3u8","name":"Alpha"},""" +
            """{"url":"${TestServer.base}/live/gone.m3u8","name":"Beta"}"""))
        val app = openPlayer(servers = 2)
        app.click(app.text(R.string.servers))
        app.waitForText(app.text(R.string.server_auto))
        assertTrue(app.shows("Alpha") && app.shows("Beta"))
        app.click("Beta")
        // Picking a server by hand switches the mode label to manual and shows Beta as 2/2.
        app.waitForText(app.text(R.string.server_short, 2, 2, "Beta") + " · " + app.text(R.string.manual_short))
        // Beta's playlist is missing: a manual server is not replaced, the failed view names it and offers the others.
        app.waitForText(app.text(R.string.server_failed_manual, 2), seconds = 30)
        app.click(app.text(R.string.choose_server))
        app.waitForText(app.text(R.string.server_auto))
        // The probe's answer time shows on the server that is not playing.
        assertTrue(app.texts().any { Regex("\\d+ ms").containsMatchIn(it) })
        app.click("Alpha")
        app.waitForText(app.text(R.string.server_short, 1, 2, "Alpha") + " · " + app.text(R.string.manual_short))
        // Picking Alpha clears the failed-manual text and plays it as 1/2.
        assertFalse(app.shows(app.text(R.string.server_failed_manual, 2)))
    }

    @Test
    fun fillAndHdButtonsWriteThePrefs() {
        val app = openPlayer()
        // Fill starts off and HD starts on. Each click flips the pref and turns the button's label
        // to its opposite.
        assertFalse(prefs.fillScreen); assertTrue(prefs.preferHd)
        app.click(app.text(R.string.fill_screen))
        app.waitForText(app.text(R.string.fit_screen))
        assertTrue(prefs.fillScreen)
        app.click(app.text(R.string.hd_on))
        app.waitForText(app.text(R.string.hd_off))
        assertFalse(prefs.preferHd)
    }

    @Test
    fun settingsPanelSetsTheSoundModeAndEntersPip() {
        // PiP is declared as supported, or the settings action could not enter it.
        feature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        val app = openPlayer()
        app.click(app.text(R.string.tvs_settings))
        app.waitForText(app.text(R.string.tvs_mode_stereo))
        app.click(app.text(R.string.tvs_mode_stereo))
        // The sound mode is written to prefs as soon as the option is picked.
        assertEquals(SoundMode.STEREO, prefs.tvSound.mode)
        app.click(app.text(R.string.tvs_pip_title))
        assertTrue(app.activity.isInPictureInPictureMode)
    }

    @Test
    fun backClosesTheOpenPanelFirstThenLeaves() {
        val app = openPlayer()
        app.click(app.text(R.string.tvs_settings))
        app.waitForText(app.text(R.string.tvs_mode_stereo))
        app.back()
        app.waitFor(what = "the panel to close") { !app.shows(app.text(R.string.tvs_mode_stereo)) }
        // The first Back closes the panel and leaves the channel playing.
        assertEquals("ro.stiri", app.tv.state.value.playing?.id)
        app.back()
        // The second Back returns home and clears what is playing.
        app.waitFor(what = "home") { app.tv.state.value.playing == null }
        app.waitForText("Sport Test")
        // Leaving the player also stops playback on PlayerHost.
        assertFalse(PlayerHost.playing.value.isActive)
    }

    /** Home on a phone: the player goes into the small window (Robolectric records it; the system's callback is played). */
    private fun AppDriver.homeIntoPip() {
        // userLeaving is what a Home press delivers to the activity; the player reacts by asking
        // for the small window.
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        activity.onPictureInPictureModeChanged(true, Configuration(activity.resources.configuration))
        // Waits until PlayerHost has taken in the callback.
        waitFor { PlayerHost.isInPip.value }
    }

    @Test
    fun homeOnAPhoneEntersPipAndClosingTheWindowEndsTheChannel() {
        feature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        val app = openPlayer()
        app.homeIntoPip()
        // Closing the window stops the activity: from the small window that ends the channel.
        app.controller.pause().stop()
        // Both the view model's channel and the background player are cleared.
        assertNull(app.tv.state.value.playing)
        assertNull(TvBackground.player)
    }

    @Test
    fun keepListeningSurvivesTheStopAndHandsThePlayerToTheAudioService() {
        feature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        val app = openPlayer()
        app.homeIntoPip()
        // The small window's "keep listening" action.
        ctx.sendBroadcast(Intent("com.telnelix.tv.BACKGROUND_AUDIO").setPackage(ctx.packageName))
        app.waitFor(what = "keep audio") { PlayerHost.keepsAudio }
        app.controller.pause().stop()
        // With audio kept, stopping keeps the channel and hands the player to TvBackground.
        assertEquals("ro.stiri", app.tv.state.value.playing?.id)
        assertNotNull(TvBackground.player)
        val service = Robolectric.buildService(TvAudioService::class.java).create()
        // A service created while the player is held keeps running.
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        // Coming back to the activity clears the keep flag.
        app.controller.restart().resume()
        app.waitFor(what = "the keep flag cleared on return") { !PlayerHost.keepsAudio }
        // The window closed from outside ends the channel; the service then finds no player and stops itself.
        PlayerHost.closeWindow()
        app.waitFor(what = "the channel to end") { app.tv.state.value.playing == null }
        // A fresh service with no player to hold stops itself.
        assertTrue(shadowOf(Robolectric.buildService(TvAudioService::class.java).create().get()).isStoppedBySelf)
    }
}
