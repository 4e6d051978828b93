/*
 * Checks the playback decisions as pure functions: what leaving the app does while playing, the
 * picture-in-picture aspect, which stream format a URL gets, and whether a probed answer looks
 * playable.
 */
package com.telnelix.tv.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackRulesTest {
    @Test
    fun homeWhilePlayingEntersPipBeforeKeepingAudioAndDoesNothingOnTv() {
        assertEquals(LeaveAction.NOTHING, leaveAction(isTv = true, canPip = true, hasNativeStream = true))
        assertEquals(LeaveAction.ENTER_PIP, leaveAction(isTv = false, canPip = true, hasNativeStream = true))
        assertEquals(LeaveAction.KEEP_AUDIO, leaveAction(isTv = false, canPip = false, hasNativeStream = true))
        // Without picture-in-picture, audio is kept only for a native stream; otherwise nothing
        // happens.
        assertEquals(LeaveAction.NOTHING, leaveAction(isTv = false, canPip = false, hasNativeStream = false))
    }

    @Test
    fun pipWindowIsClampedAndReduced() {
        assertEquals(16 to 9, pipAspect(1920, 1080))
        assertEquals(16 to 9, pipAspect(0, 1080))
        // 4000:1000 is 4:1, wider than allowed, so it is clamped to 2.39:1; a zero width falls
        // back to 16:9.
        assertEquals(239 to 100, pipAspect(4000, 1000))
    }

    @Test
    fun streamFormatFollowsEncryptionThenUrl() {
        // Encryption wins over the URL, so even an .m3u8 plays as DASH; .mpd counts anywhere, even
        // in the query, though isMediaManifest rejects it there.
        assertEquals(StreamFormat.DASH, streamFormat("https://a/live.m3u8", isEncrypted = true))
        assertEquals(StreamFormat.DASH, streamFormat("https://a/x?f=.mpd", isEncrypted = false))
        assertEquals(StreamFormat.HLS, streamFormat("https://a/live.M3U8", isEncrypted = false))
        assertEquals(StreamFormat.OTHER, streamFormat("https://a/page", isEncrypted = false))
        assertTrue(isMediaManifest("https://a/live.m3u8?token=1"))
        assertFalse(isMediaManifest("https://a/x?f=.mpd"))
    }

    @Test
    fun probeAcceptsManifestBodyOrMediaType() {
        assertTrue(looksPlayable("#EXTM3U\n", "text/plain", emptyList()))
        assertTrue(looksPlayable("<MPD xmlns=\"x\">", "application/xml", emptyList()))
        // The media type is matched to the prefixes ignoring case, and a body marker alone passes
        // whatever the type.
        assertTrue(looksPlayable("", "Video/MP2T", listOf("video/")))
        assertFalse(looksPlayable("<html>", "text/html", listOf("video/")))
    }
}
