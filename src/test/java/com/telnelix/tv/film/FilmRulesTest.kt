/*
 * Tests the pure rules behind the film player by calling each domain function directly with
 * hand-built cues, channels, episodes and URLs. Only the last test uses Android state, through
 * MovieProgress. Cue times and positions are seconds as Double, while shifts and progress are
 * milliseconds. Several cases pass NaN to check that an unknown position or duration gives no
 * result instead of a wrong one.
 */
package com.telnelix.tv.film

import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.Episode
import com.telnelix.tv.data.MovieProgress
import com.telnelix.tv.data.SeasonPage
import com.telnelix.tv.data.SkipIntro
import com.telnelix.tv.data.Stream
import com.telnelix.tv.domain.Cue
import com.telnelix.tv.domain.SpeechTrack
import com.telnelix.tv.domain.UpNext
import com.telnelix.tv.domain.bestSubtitleShift
import com.telnelix.tv.domain.betterPageSubtitle
import com.telnelix.tv.domain.cueAt
import com.telnelix.tv.domain.episodeBeside
import com.telnelix.tv.domain.episodeChannel
import com.telnelix.tv.domain.isInIntro
import com.telnelix.tv.domain.isRomanianSubtitle
import com.telnelix.tv.domain.nextInRow
import com.telnelix.tv.domain.parseFoundEpisodes
import com.telnelix.tv.domain.parseSubtitleText
import com.telnelix.tv.domain.parseVtt
import com.telnelix.tv.domain.resumePosition
import com.telnelix.tv.domain.seasonPageChannel
import com.telnelix.tv.domain.shiftFor
import com.telnelix.tv.domain.subtitleSpeed
import com.telnelix.tv.domain.upNextState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the film jobs rest on: cue files and timing, sync, page subtitles, seasons, up next, intro, resume. */
@RunWith(RobolectricTestRunner::class)
class FilmRulesTest {
    @Test
    fun cueFilesParseWithCrlfSrtCommasTagsAndDropEmptyCues() {
        // Out-of-order cues with numeric identifiers and CRLF endings. The empty-text cue and the
        // zero-length cue at 3 s are dropped, and the rest are sorted by start, with tags stripped
        // and &amp; decoded. 01:00:01.500 reads as 3601.5 s.
        val vtt = "WEBVTT\r\n\r\n2\r\n00:05.000 --> 00:06.000\r\n<i>second</i> &amp; last\r\n\r\n" +
            "1\r\n01:00:01.500 --> 01:00:02.000\r\nlate\r\n\r\n00:01.000 --> 00:02.000\r\n\r\n" +
            "00:03.000 --> 00:03.000\r\nzero length\r\n\r\n00:00.500 --> 00:01.000\r\nfirst\r\n"
        assertEquals(
            listOf(Cue(0.5, 1.0, "first"), Cue(5.0, 6.0, "second & last"), Cue(3601.5, 3602.0, "late")),
            parseVtt(vtt),
        )
        // SRT with a comma before the milliseconds and no header; the comma inside the cue text
        // survives.
        val srt = "1\n00:00:01,500 --> 00:00:03,000\nHello, world\n\n2\n00:00:04,000 --> 00:00:05,250\nBye\n"
        assertEquals(listOf(Cue(1.5, 3.0, "Hello, world"), Cue(4.0, 5.25, "Bye")), parseSubtitleText(srt))
        // A null file gives no cues rather than failing.
        assertTrue(parseVtt(null).isEmpty())
    }

    @Test
    fun cueAtShowsAnOverlappingEarlierCueAndHonoursTheOffset() {
        val cues = listOf(Cue(1.0, 10.0, "long"), Cue(2.0, 3.0, "short"), Cue(20.0, 21.0, "later"))
        // At 2.5 s both long (1–10) and short (2–3) cover the time, and the later-starting short
        // wins; at 5 s long shows again.
        assertEquals("short", cueAt(cues, 2.5))
        assertEquals("long", cueAt(cues, 5.0))
        assertNull(cueAt(cues, 15.0))
        assertNull(cueAt(cues, 0.5))
        assertNull(cueAt(cues, Double.NaN))
        // The offset is taken off the position: 22.0 − 1.5 = 20.5, which falls inside later
        // (20–21).
        assertEquals("later", cueAt(cues, 22.0, offset = 1.5))
    }

    @Test
    fun subtitleSpeedPicksASpedUpRateOnlyWhenTheCuesOverrunAndFit() {
        fun endingAt(end: Double) = listOf(Cue(1.0, 2.0, "a"), Cue(end - 1, end, "b"))
        // Cues ending at 6200 s overrun a 6000 s duration by about 3.3% and get the rate 25 /
        // 23.976. An overrun of 20 s is too small, one of 3000 s is too large, and an unknown
        // duration leaves the rate at 1.0.
        assertEquals(25 / 23.976, subtitleSpeed(endingAt(6200.0), 6000.0), 1e-9)
        assertEquals(1.0, subtitleSpeed(endingAt(6020.0), 6000.0), 0.0)
        assertEquals(1.0, subtitleSpeed(endingAt(9000.0), 6000.0), 0.0)
        assertEquals(1.0, subtitleSpeed(endingAt(6200.0), Double.NaN), 0.0)
        // The shift is position minus cue start, in ms, at speed 1.0: 11.5 − 10 gives 1500, and
        // 9.5 − 10 gives −500.
        assertEquals(1500, shiftFor(Cue(10.0, 12.0, "x"), 11.5, 1.0))
        assertEquals(-500, shiftFor(Cue(10.0, 12.0, "x"), 9.5, 1.0))
    }

    @Test
    fun bestSubtitleShiftFindsTheLagOfHeardSpeechOnlyAfterAMinute() {
        // Irregular lines, heard 2 s after their cue time.
        var seed = 7L
        // A fixed-seed generator, so the cue layout is the same on every run.
        fun next(n: Int): Int { seed = (seed * 1103515245 + 12345) and 0x7fffffff; return (seed % n).toInt() }
        val cues = mutableListOf<Cue>()
        var at = 1.0
        while (at < 150) { val len = 1.0 + next(30) / 10.0; cues += Cue(at, at + len, "line"); at += len + 0.5 + next(40) / 10.0 }
        // Ten samples per second: loud (1.0) wherever a cue was showing 2 s earlier and near
        // silent otherwise, so speech lags the cues by 2 s.
        fun track(seconds: Int) = SpeechTrack().apply {
            for (i in 0 until seconds * 10) {
                val t = i / 10.0
                add(t, if (cueAt(cues, t - 2.0) != null) 1.0 else 0.001)
            }
        }
        // A 120 s track recovers the 2 s lag to within 0.15 s; a 59 s track is under a minute and
        // gives null.
        assertEquals(2.0, bestSubtitleShift(cues, track(120), 1.0)!!.shift, 0.15)
        assertNull(bestSubtitleShift(cues, track(59), 1.0))
    }

    @Test
    fun pageSubtitlesPreferRomanianTracksOfRealLength() {
        // Romanian is recognised from a ro path segment or a _rum file name, but not from the
        // host, a longer word containing ro, or the query string.
        assertTrue(isRomanianSubtitle("https://cdn.example/subs/ro/film.vtt"))
        assertTrue(isRomanianSubtitle("https://cdn.example/film_rum.srt"))
        assertFalse(isRomanianSubtitle("https://ro.cdn.example/film.vtt"))
        assertFalse(isRomanianSubtitle("https://cdn.example/macro/film.vtt"))
        assertFalse(isRomanianSubtitle("https://cdn.example/film.vtt?lang=ro"))
        val eight = List(8) { Cue(it.toDouble(), it + 0.5, "l$it") }
        val en = "https://cdn.example/en/film.vtt"
        val ro = "https://cdn.example/ro/film.vtt"
        // A candidate with 7 cues is refused even when nothing is current; 8 cues is enough.
        assertFalse(betterPageSubtitle(null, emptyList(), ro, eight.take(7)))
        assertTrue(betterPageSubtitle(null, emptyList(), en, eight))
        // At equal length, Romanian replaces English, English never replaces Romanian, and one
        // Romanian track does not replace another.
        assertTrue(betterPageSubtitle(en, eight, ro, eight))
        assertFalse(betterPageSubtitle(ro, eight, en, eight))
        assertFalse(betterPageSubtitle(ro, eight, "https://cdn.example/ro/other.vtt", eight))
    }

    @Test
    fun foundEpisodesAreSortedAndOneBadEntryRejectsTheList() {
        val a = """{"n":2,"u":"https://site.example/e2"}"""
        val b = """{"n":1,"u":"https://site.example/e1"}"""
        // Entries come back sorted by episode number.
        assertEquals(listOf(1, 2), parseFoundEpisodes("eps:[$a,$b]")!!.map { it.number })
        // A duplicate number, a plain http URL, a number below 1, an empty list or a non-list each
        // reject the whole result with null.
        assertNull(parseFoundEpisodes("eps:[$a,$a]"))
        assertNull(parseFoundEpisodes("""eps:[$a,{"n":3,"u":"http://site.example/e3"}]"""))
        assertNull(parseFoundEpisodes("""eps:[$a,{"n":0,"u":"https://site.example/e0"}]"""))
        assertNull(parseFoundEpisodes("eps:[]"))
        assertNull(parseFoundEpisodes("eps:{}"))
    }

    @Test
    fun upNextShowsInTheLastMinuteOfALongTitleAndIsDueAtTheEnd() {
        // A 119 s title is too short for up next, and with 100 s left of 600 the position is
        // outside the last minute.
        assertNull(upNextState(100.0, 119.0))
        assertNull(upNextState(0.0, Double.NaN))
        assertNull(upNextState(500.0, 600.0))
        // At 570 s the state carries the 30 s left and is not due yet.
        assertEquals(UpNext(30.0, null, false), upNextState(570.0, 600.0))
        // 7.2 s left rounds up to 8 whole seconds.
        assertEquals(8, upNextState(592.8, 600.0)!!.seconds)
        // 0.4 s left, a position past the end, or an ended player with no position are all due; an
        // unknown position alone gives null.
        assertTrue(upNextState(599.6, 600.0)!!.isDue)
        assertTrue(upNextState(700.0, 600.0)!!.isDue)
        assertTrue(upNextState(Double.NaN, 600.0, hasEnded = true)!!.isDue)
        assertNull(upNextState(Double.NaN, 600.0))
        val row = listOf(film("a"), film("b"))
        // The next title is the one after the current id in the row. There is none after the last
        // title, for an id not in the row, or when there is no row.
        assertEquals("b", nextInRow(row, "a")!!.id)
        assertNull(nextInRow(row, "b"))
        assertNull(nextInRow(row, "x"))
        assertNull(nextInRow(null, "a"))
    }

    @Test
    fun theIntroRunsFromItsStartToASecondBeforeItsEnd() {
        // The intro runs from 5 s to 60 s, but counts as playing only from 5.0 up to, not
        // including, 59.0.
        val intro = SkipIntro(5, 60)
        assertFalse(isInIntro(4.9, intro))
        assertTrue(isInIntro(5.0, intro))
        assertTrue(isInIntro(58.9, intro))
        assertFalse(isInIntro(59.0, intro))
        assertFalse(isInIntro(Double.NaN, intro))
        assertFalse(isInIntro(10.0, null))
    }

    @Test
    fun episodeBesideHopsSeasonsAndStopsAtTheEnds() {
        // Seasons 1 and 2 with episodes given out of order, plus a page for season 3 that has no
        // episodes.
        val series = film("Rc.show").copy(
            episodes = listOf(episode(2, 1), episode(1, 2), episode(1, 1)),
            seasonPages = listOf(SeasonPage(3, "https://site.example/s3")),
        )
        val s1e2 = episodeChannel(series, episode(1, 2))
        // Forward from s1e2 crosses into season 2; back from it goes to s1e1.
        assertEquals("Rc.show~s2e1", episodeBeside(s1e2, 1)!!.id)
        assertEquals("Rc.show~s1e1", episodeBeside(s1e2, -1)!!.id)
        // There is nothing before s1e1, and nothing after s2e1 even though season 3 has a page. A
        // season-page channel and the show itself have no neighbours.
        assertNull(episodeBeside(episodeChannel(series, episode(1, 1)), -1))
        assertNull(episodeBeside(episodeChannel(series, episode(2, 1)), 1))
        assertNull(episodeBeside(seasonPageChannel(series, series.seasonPages[0]), 1))
        assertNull(episodeBeside(series, 1))
    }

    @Test
    fun resumeSkipsTheStartAndTheEndAndRewindsThreeSeconds() {
        // 57_000 is a 3 s rewind. Under 15 s in, playback starts from 0. Up to 30 s before the end
        // it still resumes (570_000 → 567_000), and past that it starts over. A zero duration
        // skips the end check.
        assertEquals(57_000L, resumePosition(60_000, 600_000))
        assertEquals(0L, resumePosition(14_999, 600_000))
        assertEquals(567_000L, resumePosition(570_000, 600_000))
        assertEquals(0L, resumePosition(570_001, 600_000))
        assertEquals(97_000L, resumePosition(100_000, 0))
    }

    @Test
    fun recentTitlesAreNewestFirstAndSurviveClearButNotPlainSet() {
        val progress = MovieProgress(RuntimeEnvironment.getApplication())
        progress.keep("a", 60_000, 600_000)
        // Pauses put time between the calls whose order recent is checked on.
        Thread.sleep(2)
        progress.keep("b", 60_000, 600_000)
        // set stores a position without adding the title to the recent list.
        progress.set("c", 60_000)
        assertEquals(listOf("b", "a"), progress.recent())
        Thread.sleep(2)
        // touch makes a the newest; clear then resets its position to 0 but leaves it in the
        // recent list.
        progress.touch("a")
        progress.clear("a")
        assertEquals(listOf("a", "b"), progress.recent())
        assertEquals(0L, progress.get("a"))
        assertEquals(listOf("a"), progress.recent(limit = 1))
    }

    /**
     * A minimal series channel with one stream, used for the row and season tests.
     */
    private fun film(id: String) = Channel(id, id, "XX", listOf("series"), streams = listOf(Stream("https://site.example/$id.m3u8")))
    private fun episode(season: Int, number: Int) =
        Episode(season, number, "E$number", Stream("https://site.example/s${season}e$number.m3u8"))
}
