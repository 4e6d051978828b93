package com.telnelix.tv.ui

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.telnelix.tv.domain.Cue
import com.telnelix.tv.domain.PageTime
import com.telnelix.tv.domain.SpeechTrack
import com.telnelix.tv.domain.TapZone
import com.telnelix.tv.domain.betterPageSubtitle
import com.telnelix.tv.domain.windSteps

/** Player state for one page. */
class PageFilm {
    private val timeState = mutableStateOf<PageTime?>(null)

    /** The page's last known time; writing it also records when it arrived. */
    var time: PageTime?
        get() = timeState.value
        set(value) {
            timeState.value = value
            // Stamp the arrival moment on every write so positionNow can extrapolate from it;
            // uptimeMillis is monotonic, so wall-clock changes do not skew the estimate.
            timeAt = SystemClock.uptimeMillis()
        }
    private var timeAt = 0L

    /** When the user last acted in the player. */
    var wakeAt by mutableLongStateOf(0L)

    /** The fast-seek mark; null means no mark. */
    var wind by mutableStateOf<WindMark?>(null)
    /**
     * These are plain fields, not Compose state, so a tap run causes no recomposition.
     */
    private var runSeconds = 0
    private var runAt = 0L

    /** The page's video player; null means control goes through EmbedRemote. */
    var player by mutableStateOf<ExoPlayer?>(null)

    internal var tools by mutableStateOf<FilmTools?>(null)

    var openSettings: (() -> Unit)? = null

    var isCovered by mutableStateOf(false)

    /** Focus is on the control bar. */
    var isBarFocused by mutableStateOf(false)

    var jump: (() -> Unit)? = null

    val speech = SpeechTrack()

    /** A subtitle track was found. */
    var hasSubtitles by mutableStateOf(false)

    /** The subtitle picker is open. */
    var isSubtitlesOpen by mutableStateOf(false)

    /** Subtitle tracks already requested. */
    val askedSubtitles = HashSet<String>()

    var streamCaption by mutableStateOf<String?>(null)

    /** The page's subtitles. */
    var pageCues by mutableStateOf<List<Cue>>(emptyList())
    /** The address of the page's chosen subtitle track. */
    private var pageCuesUrl: String? = null

    /** Takes the track if it is better than the current one. */
    fun offerSubtitle(url: String, cues: List<Cue>) {
        if (betterPageSubtitle(pageCuesUrl, pageCues, url, cues)) {
            pageCuesUrl = url
            pageCues = cues
        }
    }

    /** There is an episode list. */
    var hasEpisodes by mutableStateOf(false)
    var isEpisodesOpen by mutableStateOf(false)

    var syncFrom by mutableStateOf<Double?>(null)

    var syncSkip by mutableIntStateOf(0)

    /** When focus on the bar was requested. */
    var focusBarAt by mutableLongStateOf(0L)

    /** The current position in seconds; without a player, counted on from the page's last time. */
    fun positionNow() = player?.let { it.currentPosition / 1000.0 }
        ?: time?.let { t ->
            if (t.isPaused || t.hasEnded) t.position
            else (t.position + (SystemClock.uptimeMillis() - timeAt) / 1000.0)
                .coerceAtMost(t.duration)
        }
        ?: 0.0

    val isReady: Boolean get() = time != null

    fun wake() { wakeAt = SystemClock.uptimeMillis() }

    /** Returns focus to the bar. */
    fun focusBar() {
        focusBarAt = SystemClock.uptimeMillis()
        wake()
    }

    /** Pause and resume. */
    fun toggle() {
        val p = player
        // An ended track counts as not playing, so the toggle calls play rather than pause.
        if (p == null) EmbedRemote.command("toggle")
        else if (p.playWhenReady && p.playbackState != Player.STATE_ENDED) p.pause()
        else p.play()
        wake()
    }

    /** Seeks by [seconds]; with [isQuiet] the bar is not woken. */
    fun skip(seconds: Int, isQuiet: Boolean = false) {
        val p = player
        // The player path clamps to 0..duration, and to 0..Long.MAX_VALUE while the duration is
        // unknown; at 5 s, skip(-10) seeks to 0.
        if (p == null) EmbedRemote.command("skip", seconds.toDouble())
        else p.seekTo((p.currentPosition + seconds * 1000L).coerceIn(0, p.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE))
        if (!isQuiet) wake()
    }

    /** Goes to a position in seconds. */
    fun seekTo(seconds: Double) {
        // Milliseconds are truncated, so 12.3456 s seeks to 12345 ms.
        player?.seekTo((seconds * 1000).toLong())
            ?: EmbedRemote.command("seek", seconds)
        wake()
    }

    /** Double tap on a zone: seeks by 10 seconds and marks the run of seeks. */
    fun doubleTap(zone: TapZone) {
        val now = SystemClock.uptimeMillis()
        // A null from windSteps drops the tap entirely: no skip, and the run and mark stay as they
        // were.
        val run = windSteps(runSeconds, zone, now - runAt, STEP_S) ?: return
        runSeconds = run.seconds
        // Only accepted taps move runAt, so the next gap is measured from the last tap that
        // counted.
        runAt = now
        // Quiet, so repeated double taps do not wake the panel; the wind mark is the feedback
        // instead.
        skip(if (zone == TapZone.RIGHT) STEP_S else -STEP_S, isQuiet = true)
        wind = WindMark(zone, run.label, now)
    }
}
