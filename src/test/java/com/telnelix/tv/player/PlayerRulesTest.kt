/*
 * Checks the player's pure rules with fixed numbers. It covers server ranking and the next server
 * to try, stall decisions, when an embedded page counts as off air, when a stop ends playback,
 * labels, and guide arithmetic. It also covers SpeechMeter's windows. StreamProber and
 * EmbedFraming are run inside runBlocking against routes on the shared TestServer. Each case sits
 * just either side of a threshold, so a moved limit shows up as one failing assert.
 */
package com.telnelix.tv.player

import androidx.media3.common.C
import com.telnelix.tv.TestServer
import com.telnelix.tv.data.Programme
import com.telnelix.tv.data.Stream
import com.telnelix.tv.domain.EmbedMode
import com.telnelix.tv.domain.Probe
import com.telnelix.tv.domain.ServerHealth
import com.telnelix.tv.domain.StallAction
import com.telnelix.tv.domain.endsPlaybackOnStop
import com.telnelix.tv.domain.fromNow
import com.telnelix.tv.domain.isEmbedOffAir
import com.telnelix.tv.domain.isShowableEmbed
import com.telnelix.tv.domain.nextCandidate
import com.telnelix.tv.domain.onNow
import com.telnelix.tv.domain.progressOf
import com.telnelix.tv.domain.qualityLabel
import com.telnelix.tv.domain.rankServers
import com.telnelix.tv.domain.serverDisplayLabel
import com.telnelix.tv.domain.stallAction
import com.telnelix.tv.domain.upNext
import com.telnelix.tv.domain.wasInPip
import com.telnelix.tv.playback.EmbedFraming
import com.telnelix.tv.playback.SpeechMeter
import com.telnelix.tv.playback.SpeechWindow
import com.telnelix.tv.playback.StreamProber
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PlayerRulesTest {
    /**
     * A server whose probe succeeded in ms milliseconds, with default failures and not an embed.
     */
    private fun ok(ms: Long) = ServerHealth(probe = Probe.Ok(ms))

    @Test
    fun serversRankDirectThenFewerFailuresThenProbeThenSpeedThenOrder() {
        val health = listOf(
            ServerHealth(probe = Probe.Ok(10), isEmbed = true), // 0: a page goes last
            ok(300),                                           // 1
            ServerHealth(probe = Probe.Failed),                // 2
            ok(300).copy(failures = 1),                        // 3: a failure outweighs speed
            ServerHealth(),                                    // 4: pending, before failed
            ok(50),                                            // 5: fastest
            ok(300),                                           // 6: tie with 1, list order
        )
        // 5 is fastest. 1 and 6 tie at 300 ms and keep list order. The pending 4 comes before the
        // failed probe 2. The Ok-probed 3 with one failure comes after both. The embed 0 goes
        // last.
        assertEquals(listOf(5, 1, 6, 4, 2, 3, 0), rankServers(health))
        // With 5 playing and nothing tried, the next in rank is 1; once 1 and 6 are tried it is 4.
        assertEquals(1, nextCandidate(health, current = 5, tried = emptySet()))
        assertEquals(4, nextCandidate(health, current = 5, tried = setOf(1, 6)))
        // With the only other server tried, there is no candidate.
        assertNull(nextCandidate(listOf(ok(1), ok(2)), current = 0, tried = setOf(1)))
    }

    @Test
    fun autoSwitchesAfterStartTimeoutOrStallWhileManualOnlyGivesUpLate() {
        // In auto mode without a picture, the switch comes at 9,000 ms of tuning.
        assertEquals(StallAction.WAIT, stallAction(isAuto = true, hasPicture = false, tuningMs = 8_999, stalledMs = 0))
        assertEquals(StallAction.SWITCH, stallAction(isAuto = true, hasPicture = false, tuningMs = 9_000, stalledMs = 0))
        // With a picture the stall counts, not the time since the start.
        assertEquals(StallAction.WAIT, stallAction(isAuto = true, hasPicture = true, tuningMs = 60_000, stalledMs = 4_999))
        assertEquals(StallAction.SWITCH, stallAction(isAuto = true, hasPicture = true, tuningMs = 0, stalledMs = 5_000))
        // Manual mode waits far longer and gives up at a 25,000 ms stall rather than switching.
        assertEquals(StallAction.WAIT, stallAction(isAuto = false, hasPicture = false, tuningMs = 24_999, stalledMs = 0))
        assertEquals(StallAction.GIVE_UP, stallAction(isAuto = false, hasPicture = true, tuningMs = 0, stalledMs = 25_000))
    }

    @Test
    fun aPageIsOffAirOnlyWhenShownLongWithoutPlayingHandingOverOrBeingKept() {
        // A page shown 22,000 ms without saying it plays is off air, but any of playing, handing
        // over or being kept prevents it.
        assertFalse(isEmbedOffAir(21_999, pageSaidPlaying = false, isHandingOver = false, isKept = false))
        assertTrue(isEmbedOffAir(22_000, pageSaidPlaying = false, isHandingOver = false, isKept = false))
        assertFalse(isEmbedOffAir(99_000, pageSaidPlaying = true, isHandingOver = false, isKept = false))
        assertFalse(isEmbedOffAir(99_000, pageSaidPlaying = false, isHandingOver = true, isKept = false))
        assertFalse(isEmbedOffAir(99_000, pageSaidPlaying = false, isHandingOver = false, isKept = true))
        // offAirMs replaces the 22,000 ms limit: 60,000 ms stays under a limit of 90,000.
        assertFalse(isEmbedOffAir(60_000, false, false, false, offAirMs = 90_000))
    }

    @Test
    fun stopEndsPlaybackOnlyFromPipWithoutKeptAudioAndScreenOn() {
        // wasInPip is true in PiP. It is also true up to 1,500 ms after leaving it (1,000 to
        // 2,500), but not at 2,501, before leftAtMs, or when it was never left.
        assertTrue(wasInPip(isInPip = true, leftAtMs = null, nowMs = 0))
        assertTrue(wasInPip(isInPip = false, leftAtMs = 1_000, nowMs = 2_500))
        assertFalse(wasInPip(isInPip = false, leftAtMs = 1_000, nowMs = 2_501))
        assertFalse(wasInPip(isInPip = false, leftAtMs = 1_000, nowMs = 999))
        assertFalse(wasInPip(isInPip = false, leftAtMs = null, nowMs = 0))
        // Playback ends on stop only when all three hold: it was in PiP, audio is not kept, and
        // the screen is on.
        assertTrue(endsPlaybackOnStop(wasInPip = true, keepsAudio = false, isScreenOn = true))
        assertFalse(endsPlaybackOnStop(wasInPip = true, keepsAudio = true, isScreenOn = true))
        assertFalse(endsPlaybackOnStop(wasInPip = true, keepsAudio = false, isScreenOn = false))
        assertFalse(endsPlaybackOnStop(wasInPip = false, keepsAudio = false, isScreenOn = true))
    }

    @Test
    fun qualityBadgesServerLabelsAndShowablePages() {
        // Heights map to badges, and 0 gives no badge.
        assertEquals(listOf(null, "SD", "576p", "720p", "1080p", "4K"), listOf(0, 480, 576, 720, 1080, 2160).map(::qualityLabel))
        // A given name is trimmed and wins over the URL.
        assertEquals("Alpha", serverDisplayLabel("https://cdn.example.com/a.m3u8", false, "  Alpha "))
        assertEquals("example.com", serverDisplayLabel("https://www.a.b.example.com/a.m3u8", false))
        // A blank name counts as none; a two-part suffix such as co.uk is kept, and embeds add " ·
        // embed".
        assertEquals("example.co.uk · embed", serverDisplayLabel("https://cdn.example.co.uk/p", true, " "))
        // An IP address shows whole, without its port.
        assertEquals("10.1.2.3", serverDisplayLabel("http://10.1.2.3:8080/a.m3u8", false))
        // Only embed streams over https count as showable pages.
        assertTrue(isShowableEmbed(Stream("https://a.example/watch", embed = true)))
        assertFalse(isShowableEmbed(Stream("http://a.example/watch", embed = true)))
        assertFalse(isShowableEmbed(Stream("https://a.example/live.m3u8")))
    }

    @Test
    fun guideFindsNowNextProgressAndWhatIsLeft() {
        // Programmes run from start to end, A at 0 to 100, B at 100 to 200 and C at 200 to 300.
        val guide = listOf(Programme(0, 100, "A"), Programme(100, 200, "B"), Programme(200, 300, "C"))
        assertEquals("B", onNow(guide, 150)?.title)
        assertEquals("C", upNext(guide, 150)?.title)
        // At 100, A has ended, so the next programme is B, which starts then.
        assertEquals("B", upNext(guide, 100)?.title)
        // (150 − 100) / (200 − 100) gives 0.5. Past the end it stays at 1, and a programme ending
        // before it starts gives 0.
        assertEquals(0.5f, progressOf(guide[1], 150), 0f)
        assertEquals(1f, progressOf(guide[1], 999), 0f)
        assertEquals(0f, progressOf(Programme(200, 100, "X"), 150), 0f)
        // From 100, A is over, so B and C remain; from 300 nothing does.
        assertEquals(listOf("B", "C"), fromNow(guide, 100).map { it.title })
        assertTrue(fromNow(guide, 300).isEmpty())
    }

    @Test
    fun speechMeterMeasuresTenthSecondWindowsOnlyWhileOn() {
        val meter = SpeechMeter()
        // Each frame is two 16-bit little-endian samples, so frames × 4 bytes; flip leaves the
        // buffer ready to read.
        fun pcm(frames: Int, value: Short) = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN)
            .apply { repeat(frames * 2) { putShort(value) }; flip() }
        meter.flush(1_000, 2, C.ENCODING_PCM_16BIT)
        meter.handleBuffer(pcm(150, Short.MAX_VALUE)) // off: counted, not measured
        meter.on = true
        meter.handleBuffer(pcm(250, Short.MAX_VALUE))
        // Traced at 100 frames a window after flush(1_000, 2, …): the 250 measured frames start at
        // frame 150. They give windows at 150 and 250 at full-scale level 1.0, and the last 50
        // frames fill no window.
        assertEquals(listOf(SpeechWindow(1, 150, 1.0), SpeechWindow(1, 250, 1.0)), meter.drain())
        // Frames are counted while off too: 150 + 250.
        assertEquals(400L, meter.framesWritten)
        assertTrue(meter.drain().isEmpty())
        meter.flush(1_000, 2, C.ENCODING_PCM_16BIT)
        meter.handleBuffer(pcm(100, 0))
        // A second flush starts again from frame 0 and the first field moves to 2; silence
        // measures 0.0.
        assertEquals(listOf(SpeechWindow(2, 0, 0.0)), meter.drain())
    }

    @Test
    fun proberAcceptsOnlyHealthyMediaAndPagesOnlyFailWhenGone() = runBlocking {
        // Missing paths have no route, so they get the server's default answer.
        TestServer.on("GET", "/probe/ok.m3u8") { MockResponse().setBody("#EXTM3U\n") }
        TestServer.on("GET", "/probe/html") { MockResponse().setHeader("Content-Type", "text/html").setBody("<html>") }
        TestServer.on("GET", "/probe/blocked") { MockResponse().setResponseCode(403) }
        val prober = StreamProber()
        fun at(path: String) = Stream(TestServer.base + path)
        assertTrue(prober.probe(at("/probe/ok.m3u8")) is Probe.Ok)
        // An HTML answer or a missing playlist fails a media probe.
        assertEquals(Probe.Failed, prober.probe(at("/probe/html")))
        assertEquals(Probe.Failed, prober.probe(at("/probe/missing.m3u8")))
        // A page probe accepts a 403, since the page is there, and fails only when it is missing.
        assertTrue(prober.probePage(at("/probe/blocked")) is Probe.Ok)
        assertEquals(Probe.Failed, prober.probePage(at("/probe/missing")))
    }

    @Test
    fun framingFollowsXFrameOptionsAndFramesWhatCannotBeAsked() = runBlocking {
        TestServer.on("GET", "/frame/deny") { MockResponse().setHeader("X-Frame-Options", "DENY") }
        TestServer.on("GET", "/frame/open") { MockResponse() }
        val parent = "https://app.example"
        // DENY forces a separate page. No header, or a link that is not a URL, leaves the page
        // framed.
        assertEquals(EmbedMode.PAGE, EmbedFraming.modeOf(TestServer.base + "/frame/deny", parent))
        assertEquals(EmbedMode.FRAMED, EmbedFraming.modeOf(TestServer.base + "/frame/open", parent))
        assertEquals(EmbedMode.FRAMED, EmbedFraming.modeOf("not a page", parent))
    }
}
