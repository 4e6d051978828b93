package com.telnelix.tv.ui

import android.content.res.Configuration
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.MovieProgress
import com.telnelix.tv.domain.Cue
import com.telnelix.tv.domain.PageTime
import com.telnelix.tv.domain.TapZone
import com.telnelix.tv.domain.cueAt
import com.telnelix.tv.domain.cueToWaitFor
import com.telnelix.tv.domain.hasSeasons
import com.telnelix.tv.domain.isWorthKeeping
import com.telnelix.tv.domain.resumePosition
import com.telnelix.tv.domain.shiftFor
import com.telnelix.tv.domain.subtitleSpeed
import com.telnelix.tv.domain.tapZone
import com.telnelix.tv.playback.LiveTvEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.roundToInt

const val STEP_S = 10

/** How long the skip mark stays on screen. */
private const val WIND_SHOW_MS = 700L
/** Most audio offset samples kept per speech segment. */
private const val ANCHORS = 25
/** How often the player's position is copied into the film. */
private const val POLL_MS = 500L
/** Places are not saved until the page has been open this long. */
private const val SETTLE_MS = 12000L
/** How often heard speech windows are matched to the player's timeline. */
private const val LISTEN_MS = 200L
/** Wait between automatic subtitle sync attempts. */
private const val SYNC_EVERY_MS = 10_000L
/** Automatic offset changes smaller than this are ignored. */
private const val SYNC_MIN_CHANGE_MS = 150

/** Wait before seeking to the saved place. */
private const val RESUME_SETTLE_MS = 400L
/** How often the current place is saved. */
private const val SAVE_EVERY_MS = 5_000L
/** How long the bar stays up after waking while the film plays. */
private const val BAR_MS = 5_000L

internal const val HEARING_TICK_MS = 1_000L
/** How often the subtitle clock is refreshed. */
private const val SUBTITLE_TICK_MS = 100L

/**
 * Connects the engine's player to the film: hands it the player, turns the speech meter on,
 * mirrors stream captions, and keeps the film's time and heard speech up to date.
 */
@Composable
fun DriveFilmFromPlayer(film: PageFilm, engine: LiveTvEngine, titleId: String) {
    val player = engine.player
    val meter = engine.speech
    DisposableEffect(player) {
        film.player = player
        meter.on = true
        // Mirrors the captions carried by the stream into the film.
        val captions = object : Player.Listener {
            override fun onCues(cueGroup: CueGroup) {
                // Blank captions become null, so nothing is drawn for them.
                film.streamCaption = cueGroup.cues.mapNotNull { it.text?.toString() }.joinToString("\n").ifBlank { null }
            }
        }
        player.addListener(captions)
        onDispose {
            player.removeListener(captions)
            film.player = null
            meter.on = false
        }
    }
    // Places each heard speech window on the player's timeline: per segment, the recent
    // differences between player position and audio written are kept, and their median is used.
    LaunchedEffect(player, titleId) {
        // Keyed by segment and never pruned. It starts empty again when the player or title
        // changes.
        val gaps = HashMap<Int, ArrayDeque<Double>>()
        while (true) {
            val rate = meter.sampleRate
            if (rate > 0 && player.isPlaying) {
                val written = meter.framesWritten.toDouble() / rate
                // The gap between the player's position and the audio written so far, in seconds.
                // For example, at 120.5 s with 5,760,000 frames written at 48,000 Hz, the gap is
                // 120.5 − 120.0 = 0.5 s.
                val gap = player.currentPosition / 1000.0 - written
                val window = gaps.getOrPut(meter.segment) { ArrayDeque() }
                window.addLast(gap)
                // At most ANCHORS samples are kept, so the oldest one goes. At LISTEN_MS ticks, 25
                // samples span about 5 s.
                if (window.size > ANCHORS) window.removeFirst()
            }
            for (window in meter.drain()) {
                val samples = gaps[window.segment]
                // Windows from a segment with no gap samples are drained and lost.
                if (samples != null) {
                    val sorted = samples.sorted()
                    // The median takes the upper middle when the count is even. With 4 samples,
                    // index 2 is used.
                    val gap = sorted[sorted.size / 2]
                    // A window's start frame plus the median gap gives its place on the timeline.
                    // For example, frame 96,000 at 48,000 Hz is 2.0 s, plus 0.5 gives 2.5 s. While
                    // the rate is 0, drained windows are dropped.
                    if (rate > 0) film.speech.add(window.startFrame.toDouble() / rate + gap, window.energy)
                }
            }
            delay(LISTEN_MS)
        }
    }
    // Copies the player's position into the film while this title is playing with a known length.
    LaunchedEffect(player, titleId) {
        while (true) {
            val state = engine.state.value
            val duration = player.duration
            // When any check fails, film.time keeps its last value instead of being cleared.
            if (state.channelId == titleId && state.hasPicture && duration != C.TIME_UNSET && duration > 0 && player.playbackState != Player.STATE_IDLE) {
                // Paused means play is not wanted, so buffering while play is wanted does not
                // count as paused.
                film.time = PageTime(player.currentPosition / 1000.0, duration / 1000.0, !player.playWhenReady, player.playbackState == Player.STATE_ENDED)
            }
            delay(POLL_MS)
        }
    }
}

/**
 * The overlay over a playing film: subtitles, skip marks, up-next, the control bar, the subtitle
 * panel and the sync ruler, plus saving and resuming the place in the film.
 */
@Composable
fun PageFilmOverlay(
    film: PageFilm,
    title: Channel,
    modifier: Modifier = Modifier,
) {
    // Until the first time arrives, nothing is drawn and none of the effects below start.
    val time = film.time ?: return
    val context = LocalContext.current
    val places = remember { MovieProgress(context) }
    // Read by the long-running effects below, so they always see the latest time.
    val latest = rememberUpdatedState(time)
    // The settle timer restarts for each title.
    val started = remember(title.id) { SystemClock.uptimeMillis() }
    // Cues carried by the page stand in when the title has none of its own.
    val sourceCues = rememberSubtitleCues(title)
    val fallbackCues = sourceCues.isEmpty() && film.pageCues.isNotEmpty()
    val cues = if (fallbackCues) film.pageCues else sourceCues
    val subSettings = rememberSubtitleSettings(title.id)
    val currentSettings by rememberUpdatedState(subSettings)
    val seconds = time.duration.toLong()
    // Keyed on whole seconds, so small changes to the duration do not recompute the pace. Page
    // cues always run at pace 1.0.
    val pace = remember(seconds, cues, fallbackCues) {
        if (fallbackCues) 1.0 else subtitleSpeed(cues, time.duration)
    }
    LaunchedEffect(cues.isNotEmpty()) { film.hasSubtitles = cues.isNotEmpty() }
    LaunchedEffect(title.id, title.episodes, title.seasonPages) { film.hasEpisodes = hasSeasons(title) }
    DisposableEffect(title.id) {
        // Open panels are closed when the title changes, so they are not carried over to the next
        // one.
        onDispose { film.isSubtitlesOpen = false; film.isEpisodesOpen = false }
    }

    // Back closes the panel before it can leave the page.
    BackHandler(film.isSubtitlesOpen) { film.isSubtitlesOpen = false }
    BackHandler(film.syncFrom != null) { film.syncFrom = null }
    // Automatic subtitle sync: every SYNC_EVERY_MS, measure the shift from heard speech and store it
    // when it differs enough from the current automatic offset.
    LaunchedEffect(title.id, cues, pace, fallbackCues, subSettings.look.isAuto) {
        // The settings are read only when the effect starts, so isAuto is a key and turning it on
        // restarts the loop.
        if (cues.isEmpty() || fallbackCues || !currentSettings.look.isAuto) return@LaunchedEffect
        delay(SYNC_EVERY_MS)
        while (true) {
            val found = withContext(Dispatchers.Default) { findSubtitleShift(cues, film, pace) }
            if (found != null) {
                val look = currentSettings.look
                // Converts the shift from seconds to ms. For example, 1.234 s becomes 1234.
                val offset = (found.shift * 1000.0).roundToInt()
                // Small moves are ignored. For example, with autoMs 1200 a found 1300 is a change
                // of 100, below 150, so nothing is stored.
                if (abs(offset - look.autoMs) >= SYNC_MIN_CHANGE_MS) currentSettings.update(look.copy(autoMs = offset))
            }
            delay(SYNC_EVERY_MS)
        }
    }
    LaunchedEffect(title.id) { places.touch(title.id) }
    // Set once the viewer has moved on to what is next, so no place is kept for this title.
    val watched = remember(title.id) { mutableStateOf(false) }
    val player = film.player
    LaunchedEffect(title.id, player) {
        delay(RESUME_SETTLE_MS)
        // Only a positive resume point triggers a seek. The duration is read after the settle
        // wait, so it is the latest one.
        resumePosition(places.get(title.id), (latest.value.duration * 1_000.0).toLong()).takeIf { it > 0 }?.let { film.seekTo(it / 1_000.0) }
    }
    LaunchedEffect(title.id) {
        // The first save that passes the SETTLE_MS check lands on the 15 s tick (5, 10, 15 s).
        while (true) { delay(SAVE_EVERY_MS); keepPlace(started, places, title, latest, watched) }
    }
    DisposableEffect(title.id) {
        // Leaving the title saves once more. This is also skipped inside the first SETTLE_MS.
        onDispose { keepPlace(started, places, title, latest, watched) }
    }
    var isAwake by remember { mutableStateOf(true) }
    // A new wake time restarts the timer. While paused or focused, the bar stays up with no
    // timeout.
    LaunchedEffect(film.wakeAt, time.isPaused, film.isBarFocused) {
        isAwake = true
        // Hides the bar after a while, unless paused or focused.
        if (!time.isPaused && !film.isBarFocused) { delay(BAR_MS); isAwake = false }
    }
    val tv = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    val syncing = film.syncFrom != null
    val shown = isAwake && !film.isCovered && !film.isSubtitlesOpen && !film.isEpisodesOpen && !syncing
    Box(modifier = modifier.fillMaxSize().pointerInput(Unit) {
        detectTapGestures(
            onDoubleTap = { at -> film.doubleTap(tapZone(at.x, size.width.toFloat())) },
            onTap = { at ->
                when {
                    // A tap first closes whichever panel is open.
                    film.isSubtitlesOpen -> film.isSubtitlesOpen = false
                    film.isEpisodesOpen -> film.isEpisodesOpen = false
                    // Taps at the sides only wake the bar; a tap in the middle toggles play.
                    tapZone(at.x, size.width.toFloat()) == TapZone.MIDDLE -> film.toggle()
                    else -> film.wake()
                }
            },
        )
    }) {
        // Only the mark that set the timer is cleared, so an older mark's callback cannot hide a
        // newer one.
        film.wind?.let { wind -> WindMarkView(wind) { if (film.wind == wind) film.wind = null } }
        // Page cues are drawn without automatic timing.
        val look = if (fallbackCues) subSettings.look.copy(isAuto = false) else subSettings.look
        if (look.isOn && !syncing && cues.isNotEmpty()) LiveSubtitle(this, film, cues, look, pace, shown)
        // Without cues, the stream's own caption is shown instead.
        else if (look.isOn && !syncing && cues.isEmpty()) film.streamCaption?.let { SubtitleLine(it, look, shown) }
        SkipIntroOverlay(title, film, time.position)
        // Marking the title watched and clearing its place keeps later saves, including the one on
        // leaving, from writing the place back.
        UpNextOverlay(title, time.position, time.duration, time.hasEnded) {
            watched.value = true
            places.clear(title.id)
        }
        AnimatedVisibility(visible = shown, modifier = Modifier.align(Alignment.BottomCenter), enter = fadeIn(), exit = fadeOut()) {
            FilmControls(
                film,
                time,
                title.name,
                look.takeIf { cues.isNotEmpty() },
                tv,
            )
        }
        AnimatedVisibility(
            visible = film.isSubtitlesOpen,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally { it } + fadeIn(),
            exit = slideOutHorizontally { it } + fadeOut(),
        ) { PageFilmSubtitlesContent(film, subSettings, pace)(this) }
        film.syncFrom?.let { spoken ->
            val candidate = cueToWaitFor(cues, spoken, skip = film.syncSkip)
            SubtitleSync(
                candidate,
                { cue ->
                    val look = subSettings.look
                    // The manual offset is what remains after the current automatic offset.
                    val answeredNow = shiftFor(cue, film.positionNow(), pace)
                    // The stored manual offset excludes the automatic one. For example, 1500 −
                    // 1200 = 300.
                    val needed = answeredNow - look.activeAutoMs
                    subSettings.update(look.copy(isOn = true, delayMs = needed))
                    film.syncFrom = null
                },
                { film.syncSkip++ },
                { film.syncFrom = null },
            )
        }
        // With the controls hidden, a thin line along the bottom edge shows how far along the film is.
        if (!shown) Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.22f))) { Box(modifier = Modifier.fillMaxHeight().fillMaxWidth((time.position / time.duration).toFloat().coerceIn(0f, 1f)).background(yellow)) }
    }
}

// Saves where the film is, or clears the saved place when it has been watched, has ended or is
// not worth keeping. Nothing is saved before the page has been open for SETTLE_MS.
internal fun keepPlace(
    started: Long,
    places: MovieProgress,
    channel: Channel,
    latest: State<PageTime>,
    watched: MutableState<Boolean>,
) {
    // Uptime stops during deep sleep, so time asleep does not count toward SETTLE_MS.
    if (SystemClock.uptimeMillis() - started < SETTLE_MS) return
    val time = latest.value
    // Seconds become ms. For example, 83.4 s becomes 83400.
    val position = (time.position * 1_000.0).toLong()
    val duration = (time.duration * 1_000.0).toLong()
    // A watched or ended title is cleared even when its position would be worth keeping.
    if (watched.value || time.hasEnded) places.clear(channel.id)
    else if (isWorthKeeping(position, duration)) places.keep(channel.id, position, duration)
    else places.clear(channel.id)
}

/** Draws the cue due at the film's current position, scaled by the subtitle pace. */
@Composable
private fun LiveSubtitle(
    scope: BoxScope,
    film: PageFilm,
    cues: List<Cue>,
    look: SubtitleLook,
    pace: Double,
    shown: Boolean,
) {
    // Polls every SUBTITLE_TICK_MS, which is finer than the POLL_MS updates to film.time.
    val now by produceState(film.positionNow(), film) {
        while (true) { value = film.positionNow(); delay(SUBTITLE_TICK_MS) }
    }
    scope.SubtitleLine(
        cueAt(cues, now * pace, look.totalMs / 1_000.0),
        look,
        shown,
    )
}

/**
 * The skip mark on the tapped side. Calls [onGone] once it has been up for WIND_SHOW_MS; a mark
 * with a new time restarts the wait.
 */
@Composable
fun BoxScope.WindMarkView(mark: WindMark, onGone: () -> Unit) {
    // Keyed on the time, so a new tap restarts the WIND_SHOW_MS wait.
    LaunchedEffect(mark.at) { delay(WIND_SHOW_MS); onGone() }
    val forward = mark.zone == TapZone.RIGHT
    Column(
        modifier = Modifier
            .align(if (forward) Alignment.CenterEnd else Alignment.CenterStart)
            .padding(horizontal = 72.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FilmIconView(
            if (forward) FilmIcon.FORWARD_10 else FilmIcon.BACK_10,
            Color.White,
            56.dp,
        )
        Text(
            mark.label + " s",
            style = MaterialTheme.typography.titleMedium.merge(TextStyle(shadow = Shadow(color = Color.Black, blurRadius = 8f))),
            color = Color.White,
            fontWeight = FontWeight.Black,
        )
    }
}
