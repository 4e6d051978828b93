/*
 * Drives one ExoPlayer through the servers of a channel and publishes everything the screen needs
 * as one StateFlow of LiveState. Opening a channel resets the per-channel bookkeeping, probes the
 * servers at once and starts the first that answers, or the best one from rankServers over the
 * current health. Direct servers play through a media source built for each stream. Page servers
 * are put in state for the UI to show, and a stream found inside a page can be adopted muted until
 * it reaches READY. Player callbacks and a watch loop every 500 ms hand failures to
 * giveUpOnServer, which renews the page, tries the next candidate, starts a new round after a
 * pause, or marks the tune FAILED.
 */
package com.telnelix.tv.playback

import android.content.Context
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.webkit.WebViewFeature
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.Stream
import com.telnelix.tv.data.StreamDrm
import com.telnelix.tv.domain.EMBED_OFF_AIR_MS
import com.telnelix.tv.domain.FILM_PAGE_OFF_AIR_MS
import com.telnelix.tv.domain.Probe
import com.telnelix.tv.domain.ServerHealth
import com.telnelix.tv.domain.StallAction
import com.telnelix.tv.domain.StreamFormat
import com.telnelix.tv.domain.TvSound
import com.telnelix.tv.domain.audioPick
import com.telnelix.tv.domain.isDirectFilm
import com.telnelix.tv.domain.isEmbedOffAir
import com.telnelix.tv.domain.isFilmTitle
import com.telnelix.tv.domain.isMediaManifest
import com.telnelix.tv.domain.isShowableEmbed
import com.telnelix.tv.domain.nextCandidate
import com.telnelix.tv.domain.rankServers
import com.telnelix.tv.domain.serverDisplayLabel
import com.telnelix.tv.domain.stallAction
import com.telnelix.tv.domain.streamFormat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The TV player's engine: picks the server, plays it and moves to another when it fails.
 */
class LiveTvEngine(
    context: Context,
    isAuto: Boolean,
    isHd: Boolean,
    sound: TvSound = TvSound(),
) {

    /**
     * SupervisorJob keeps one failing child, such as a probe or a round pause, from cancelling the
     * rest. Main.immediate runs the coroutine code on the main thread without a re-dispatch when
     * it is already there. release() cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Only the application context is kept, so the engine holds no Activity.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Shared by setHd, setSound, open and setVideoEnabled. Each builds on the current parameters,
     * so settings made by the others are kept.
     */
    private val trackSelector: DefaultTrackSelector = DefaultTrackSelector(appContext)

    /** Checks ahead of time which servers answer, direct ones or pages. */
    private val prober = StreamProber()

    /**
     * Handed to SpeechRenderers when the player is built, and exposed to callers.
     */
    val speech: SpeechMeter = SpeechMeter()

    /**
     * Playback starts once 1.2 s is buffered and resumes after a stall at 2.5 s, with 15–50 s kept
     * ahead, judged by time rather than size. The true flag lets the player handle audio focus.
     * Noisy audio pauses it, and the network wake mode keeps the device awake while it streams.
     */
    val player: ExoPlayer = ExoPlayer.Builder(appContext, SpeechRenderers(appContext, speech))
        .setTrackSelector(trackSelector)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            true,
        )
        .setHandleAudioBecomingNoisy(true)
        .setWakeMode(C.WAKE_MODE_NETWORK)
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    MIN_BUFFER_MS,
                    MAX_BUFFER_MS,
                    START_BUFFER_MS,
                    REBUFFER_MS,
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build(),
        )
        .build()
        .apply {
            // Set here so every prepare plays without waiting; resume() reads this flag to tell a
            // pause from playback.
            playWhenReady = true
        }

    /**
     * The constructor's auto setting; open() restores it for every channel, so a manual pick does
     * not carry over to the next channel.
     */
    private val defaultAuto = isAuto
    private val _state = MutableStateFlow(LiveState(isAuto = isAuto))
    val state: StateFlow<LiveState> = _state.asStateFlow()
    private var channel: Channel? = null
    /**
     * Holds the probes and the watch loop of the current channel; open() cancels it before
     * starting the next one.
     */
    private var channelJob: Job? = null

    /** Indices of the servers already tried on this channel, in the current round. */
    private var tried = emptySet<Int>()
    /** How many full rounds it has made so far (so it gives up in time). */
    private var rounds = 0

    /** The server whose stream, found in its page, now plays muted. */
    private var sniffedServer: Int? = null

    /** Servers whose pages no longer have their stream taken; the page is shown directly. */
    private var sniffRefused = emptySet<Int>()

    /** Servers whose page the user asked to keep on screen. */
    private var keptPages = emptySet<Int>()

    /**
     * Can what the page does inside be judged? Only if the WebView supports
     * the message listener and scripts at the start of the document.
     */
    private val canJudgePages by lazy {
        // Evaluated once, on first use by the watch loop.
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    }

    private val soundEffects = TvSoundEffects(player)

    /**
     * Time the page went on screen; the off-air check measures from it.
     */
    private var pageShownAt = 0L
    /**
     * 0 means the page has not reported playing since it was last shown.
     */
    private var pageSaidPlayingAt = 0L
    /**
     * Set only when a page is shown with renewing on; the reveal timers in watch() count from it.
     */
    private var renewStartedAt = 0L
    /**
     * Renewals on this channel, capped at MAX_RENEWALS; reset by open().
     */
    private var renewals = 0
    /**
     * Start of the current server's tuning clock. A round pause sets it in the future, so the
     * pause is not counted as tuning.
     */
    private var serverStartedAt = 0L
    /**
     * Null while the stream is not stalled; only set once the server has shown a picture.
     */
    private var stalledSince: Long? = null
    private var hasPictureOnServer = false
    /**
     * Allows only one re-prepare per server after a decoder error.
     */
    private var hasRetriedDecoder = false
    private var isReleased = false

    /** With HD the highest bitrate is asked for, without the screen's limit. */
    fun setHd(isHd: Boolean) {
        // Building on the current parameters keeps the sound and subtitle settings.
        val constraints = trackSelector.buildUponParameters()
            .setForceHighestSupportedBitrate(isHd)
        // Without HD, track choice is capped at the physical display size; true also allows the
        // orientation to change.
        if (isHd) constraints.clearViewportSizeConstraints()
        else constraints.setViewportSizeToPhysicalDisplaySize(appContext, true)
        trackSelector.setParameters(constraints.build())
    }

    /** Applies the chosen sound mode and the 3D effect. Works during playback too. */
    fun setSound(sound: TvSound) {
        // Only the fields of the pick are used here: channel cap, device limit and preferred
        // codecs.
        val pick = audioPick(sound.mode)
        trackSelector.setParameters(
            trackSelector.buildUponParameters()
                .setMaxAudioChannelCount(pick.maxChannels)
                .setConstrainAudioChannelCountToDeviceCapabilities(pick.constrainToDevice)
                .setPreferredAudioMimeTypes(*pick.preferredMimeTypes.toTypedArray())
                .build(),
        )
        // The 3D effect goes through soundEffects, not the track selector.
        soundEffects.set3d(sound.is3d)
    }

    val is3dAvailable: StateFlow<Boolean>
        get() = soundEffects.isAvailable

    /**
     * setHd and setSound both change the track selector. soundEffects.start() runs before
     * setSound, which calls set3d on it. The listener comes last, so player events reach the
     * engine only after setup.
     */
    init {
        setHd(isHd)
        soundEffects.start()
        setSound(sound)
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) =
                this@LiveTvEngine.onPlayback(playbackState)

            override fun onPlayerError(error: PlaybackException) = this@LiveTvEngine.onError(error)

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Sizes with height 0 are skipped, so the state keeps the last known dimensions.
                if (videoSize.height > 0) _state.update {
                    it.copy(videoWidth = videoSize.width, videoHeight = videoSize.height)
                }
            }

            override fun onTracksChanged(tracks: Tracks) {
                // Recomputed on every tracks change; null when no audio track is selected.
                val audio = this@LiveTvEngine.audioPlaying(tracks)
                _state.update { it.copy(audio = audio) }
            }
        })
    }

    /** The format of the audio track selected now, if any. */
    private fun audioPlaying(tracks: Tracks): AudioInfo? {
        // Returns the first selected track of the first audio group that has one.
        tracks.groups.forEach { group ->
            if (group.type != C.TRACK_TYPE_AUDIO) return@forEach
            for (index in 0 until group.length) {
                if (group.isTrackSelected(index)) {
                    val format = group.getTrackFormat(index)
                    return AudioInfo(format.sampleMimeType, format.channelCount)
                }
            }
        }
        return null
    }

    /**
     * Safe to call twice. Cancelling the scope first stops the watch loop and any pause job before
     * the player is released, so none of them calls into a released player.
     */
    fun release() {
        if (isReleased) return
        isReleased = true
        scope.cancel()
        soundEffects.release()
        player.release()
    }

    fun resume() {
        // Restarts only a paused player that still has media. An idle player, stopped or failed,
        // is left to retry() or open().
        if (!isReleased && !player.playWhenReady && player.playbackState != Player.STATE_IDLE) {
            player.play()
        }
    }

    fun open(next: Channel) {
        // Stops the previous channel's probes and watch loop, along with the play calls they would
        // make.
        channelJob?.cancel()
        channel = next
        // Text tracks are turned on only for films, with Romanian preferred, then English, then
        // undetermined.
        trackSelector.setParameters(
            trackSelector.buildUponParameters()
                // Subtitles are on only for films.
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !isFilmTitle(next))
                .setPreferredTextLanguages("ro", "rum", "ron", "en", "eng")
                .setSelectUndeterminedTextLanguage(true)
                .build(),
        )
        // Every per-channel tracker starts empty, so refusals and kept pages from the previous
        // channel do not leak.
        tried = emptySet()
        rounds = 0
        sniffedServer = null
        sniffRefused = emptySet()
        keptPages = emptySet()
        renewals = 0

        val servers = next.streams.mapIndexed { index, stream ->
            ServerView(
                index = index,
                label = serverDisplayLabel(stream.url, stream.embed, stream.name),
                quality = stream.quality,
                health = ServerHealth(isEmbed = stream.embed),
                logo = stream.logo,
            )
        }
        // The whole state is replaced, so the picture, page and status of the previous channel are
        // dropped and every server starts with fresh health.
        _state.value = LiveState(channelId = next.id, servers = servers, isAuto = defaultAuto)
        // With no streams, nothing is probed and the tune fails at once.
        if (next.streams.isEmpty()) {
            player.stop()
            _state.update { it.copy(status = TuneStatus.FAILED) }
            return
        }

        val direct = next.streams.indices.filter { !next.streams[it].embed }
        // Pages are checked only for films with no direct server.
        val pages = if (direct.isEmpty() && isFilmTitle(next)) {
            next.streams.indices.filter { next.streams[it].embed }
        } else {
            emptyList()
        }

        channelJob = scope.launch {
            // The first good answer ends the wait: the other servers are not waited for.
            val answer = CompletableDeferred<Int>()
            // The callback number is a position in the probed sublist and is mapped back to the
            // stream index. Only the first Ok completes the deferred; later ones are ignored.
            launch {
                prober.probeAll(direct.map { next.streams[it] }) { number, probe ->
                    val index = direct[number]
                    updateHealth(index) { it.copy(probe = probe) }
                    if (probe is Probe.Ok) answer.complete(index)
                }
            }
            // A single page is played without probing. Pages are non-empty only when there are no
            // direct servers.
            if (pages.size > 1) launch {
                prober.probePages(pages.map { next.streams[it] }) { number, probe ->
                    val index = pages[number]
                    updateHealth(index) { it.copy(probe = probe) }
                    if (probe is Probe.Ok) answer.complete(index)
                }
            }
            // Example: three direct servers means waiting up to 1.8 s for the first Ok. One direct
            // server is played at once. With a single page and no direct servers, candidates is
            // empty and the ranked list decides.
            val candidates = if (pages.size > 1) pages else direct
            val first = if (candidates.size <= 1) {
                candidates.firstOrNull()
            } else {
                val wait = if (pages.size > 1) PAGE_ANSWER_WAIT_MS else FIRST_ANSWER_WAIT_MS
                withTimeoutOrNull(wait) { answer.await() }
            }
            // On timeout, or with no candidate, the first entry of rankServers over the current
            // health is played.
            play(first ?: rankServers(health()).first())
            // watch() runs inside channelJob, so opening another channel ends it along with the
            // probes.
            watch()
        }
    }

    /** A server picked by the user turns automatic choice off. */
    fun selectServer(index: Int) {
        // Out-of-range indices are ignored. Clearing tried makes this server the only one counted
        // in the new search.
        if (channel?.streams?.getOrNull(index) == null) return
        _state.update { it.copy(isAuto = false) }
        tried = emptySet()
        play(index)
    }

    fun setVideoEnabled(isEnabled: Boolean) {
        if (isReleased) return
        // Only the video track type is disabled; audio keeps playing.
        trackSelector.setParameters(
            trackSelector.buildUponParameters()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !isEnabled)
                .build(),
        )
    }

    fun setAuto(isAuto: Boolean) {
        _state.update { it.copy(isAuto = isAuto) }
        // Turning auto back on after a failure starts a fresh retry straight away.
        if (isAuto && _state.value.status == TuneStatus.FAILED) retry()
    }

    fun retry() {
        // Clears the round counters so the full search budget is available again.
        val current = channel ?: return
        if (current.streams.isEmpty()) return
        tried = emptySet()
        rounds = 0
        play(rankServers(health()).first())
    }

    /**
     * Health is listed in the order of the state's servers, which is the order rankServers and
     * nextCandidate receive.
     */
    private fun health(): List<ServerHealth> = _state.value.servers.map { it.health }

    private fun updateHealth(index: Int, transform: (ServerHealth) -> ServerHealth) {
        // Servers are matched by their stored index, not their list position. update applies the
        // change atomically to the latest state.
        _state.update { state ->
            state.copy(
                servers = state.servers.map {
                    if (it.index == index) it.copy(health = transform(it.health)) else it
                },
            )
        }
    }

    private fun play(index: Int) {
        val current = channel ?: return
        val stream = current.streams.getOrNull(index) ?: return
        // Recorded before playing, so nextCandidate will skip this server in the current round.
        tried = tried + index
        serverStartedAt = SystemClock.elapsedRealtime()
        stalledSince = null
        hasPictureOnServer = false
        hasRetriedDecoder = false
        sniffedServer = null
        // Undoes the mute of an adopted stream from a previous server.
        player.volume = 1f

        // A page, not a stream: the page is shown, and its stream is taken from it if possible.
        if (stream.embed) {
            // A page whose stream was refused is shown plainly; otherwise the UI is told to wait
            // for a stream taken from it.
            showPage(index, stream, renewing = !sniffRefused.contains(index), loading = !sniffRefused.contains(index))
            return
        }

        // SWITCHING keeps the old picture on screen; TUNING is used when nothing has been shown
        // yet.
        _state.update {
            it.copy(
                server = index,
                status = if (it.hasPicture) TuneStatus.SWITCHING else TuneStatus.TUNING,
                embed = null,
                isRenewing = false,
                isLoadingStream = false,
                isOffAir = false,
            )
        }
        // The new source replaces whatever was loaded, including an adopted stream.
        player.setMediaSource(mediaSourceFor(stream))
        player.prepare()
        player.play()
    }

    /**
     * Puts the page in front of the user. With [renewing], taking the stream
     * from it is awaited.
     */
    private fun showPage(
        index: Int,
        page: Stream,
        renewing: Boolean = false,
        loading: Boolean = false,
    ) {
        // Stops any stream so it does not keep playing behind the page.
        player.stop()
        // A page that cannot be shown counts as a failed server.
        if (!isShowableEmbed(page)) {
            giveUpOnServer()
            return
        }
        // The shown page counts as a picture, so the stall rules treat the server as started.
        hasPictureOnServer = true
        pageShownAt = SystemClock.elapsedRealtime()
        pageSaidPlayingAt = 0L
        if (renewing) {
            renewStartedAt = pageShownAt
        }
        // Video size is cleared because the picture now comes from the page.
        _state.update {
            it.copy(
                server = index,
                status = TuneStatus.PLAYING,
                hasPicture = true,
                videoHeight = 0,
                videoWidth = 0,
                embed = page,
                isRenewing = renewing,
                isLoadingStream = loading,
                isOffAir = false,
            )
        }
    }

    /** The page says that it plays. */
    fun pageIsPlaying() {
        // Compared in watch() with renewStartedAt and with 0 to judge whether the page really
        // plays.
        pageSaidPlayingAt = SystemClock.elapsedRealtime()
    }

    /** The current server's page is not on air: moves to another server or shows the failure. */
    private fun embedOffAir() {
        val index = _state.value.server
        player.stop()
        // The off-air page counts as one failure before the next candidate is chosen.
        updateHealth(index) { it.copy(failures = it.failures + 1) }
        val next = if (_state.value.isAuto) nextCandidate(health(), index, tried) else null
        if (next != null) {
            play(next)
            return
        }
        // isOffAir keeps the off-air check from firing again on this state.
        _state.update {
            it.copy(
                status = TuneStatus.FAILED,
                embed = null,
                isRenewing = false,
                isLoadingStream = false,
                isOffAir = true,
            )
        }
    }

    /** Shows the current server's page without taking its stream any more. */
    fun showPageAnyway() {
        val index = _state.value.server
        // Does nothing unless the current server is a page that can be shown.
        val stream = channel?.streams?.getOrNull(index)?.takeIf(::isShowableEmbed) ?: return
        // The kept set is passed as isKept to the off-air check; the refused set stops
        // adoptFoundStream for this server.
        keptPages = keptPages + index
        sniffRefused = sniffRefused + index
        showPage(index, stream)
    }

    /** The stream found in the page plays muted until it shows a picture. */
    fun adoptFoundStream(found: Stream) {
        val state = _state.value
        // Adopts only while a page is shown, nothing is adopted yet, and the server is not
        // refused. Only media manifests are accepted.
        if (state.embed == null || sniffedServer != null ||
            state.server in sniffRefused
        ) {
            return
        }
        if (!isMediaManifest(found.url)) return

        // The page stays in state, so it stays on screen while the stream loads muted;
        // SNIFF_START_MS in watch() bounds that wait.
        sniffedServer = state.server
        serverStartedAt = SystemClock.elapsedRealtime()
        stalledSince = null
        hasPictureOnServer = false
        hasRetriedDecoder = false
        player.volume = 0f

        player.setMediaSource(mediaSourceFor(found))
        player.prepare()
        player.play()
    }

    private fun onPlayback(playbackState: Int) {
        when (playbackState) {
            // Starts the stall clock once; later buffering events leave it alone until READY
            // clears it.
            Player.STATE_BUFFERING -> {
                // Only stalls after the first picture are counted.
                if (hasPictureOnServer && stalledSince == null) {
                    stalledSince = SystemClock.elapsedRealtime()
                }
            }

            Player.STATE_READY -> {
                hasPictureOnServer = true
                stalledSince = null
                // A server that reached READY narrows tried to itself and resets rounds, so a
                // later failure starts a fresh search.
                tried = setOf(_state.value.server)
                rounds = 0
                // The stream taken from the page has started: it gets its sound and the page is hidden.
                val sniffedHere = sniffedServer == _state.value.server
                // Ends the mute of an adopted stream and hides its page in the same update.
                if (sniffedHere) player.volume = 1f
                _state.update {
                    it.copy(
                        status = TuneStatus.PLAYING,
                        hasPicture = true,
                        embed = if (sniffedHere) null else it.embed,
                        isRenewing = if (sniffedHere) false else it.isRenewing,
                        isLoadingStream = if (sniffedHere) false else it.isLoadingStream,
                    )
                }
            }

            Player.STATE_IDLE, Player.STATE_ENDED -> Unit
        }
    }

    private fun onError(error: PlaybackException) {
        // Falling behind the live window jumps to the live edge and re-prepares without counting a
        // failure.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            player.seekToDefaultPosition()
            player.prepare()
            return
        }
        // A decoder error gets a single retry on the same server.
        if (error.errorCode in DECODER_ERRORS && !hasRetriedDecoder) {
            // A second decoder error on the same server goes on to giveUpOnServer.
            hasRetriedDecoder = true
            player.prepare()
            return
        }
        giveUpOnServer()
    }

    /** Checks the page and the stream periodically and changes the server when needed. */
    private suspend fun watch() {
        // Stops when the scope is cancelled; cancelling channelJob also ends it at the next delay.
        while (scope.isActive) {
            delay(WATCH_EVERY_MS)

            // The renewal overlay is lifted when the page cannot be judged and 12 s have passed,
            // when a film has waited 25 s, or when the page reported playing after the renewal
            // began and more than 5 s ago with nothing adopted. Example: renewal at 10 000, page
            // playing at 11 000, now 16 500 gives 5 500 > 5 000, so it reveals.
            if (_state.value.isRenewing || _state.value.isLoadingStream) {
                val now = SystemClock.elapsedRealtime()
                val pageHasPlayed = sniffedServer == null &&
                    pageSaidPlayingAt > renewStartedAt &&
                    now - pageSaidPlayingAt > PAGE_PLAYING_GRACE_MS
                val filmOver = channel?.let(::isFilmTitle) == true &&
                    now - renewStartedAt > FILM_REVEAL_MS
                val reveal = (!canJudgePages && now - renewStartedAt > RENEW_REVEAL_MS) ||
                    filmOver ||
                    pageHasPlayed
                if (reveal) {
                    _state.update {
                        it.copy(isRenewing = false, isLoadingStream = false)
                    }
                }
            }

            val state = _state.value
            // The off-air check needs the page-judging features. continue skips the rest of the
            // tick once the server has changed.
            if (state.embed != null && !state.isOffAir && canJudgePages) {
                val shownMs = SystemClock.elapsedRealtime() - pageShownAt
                val patience =
                    if (channel?.let(::isFilmTitle) == true) FILM_PAGE_OFF_AIR_MS
                    else EMBED_OFF_AIR_MS
                if (isEmbedOffAir(
                        shownMs = shownMs,
                        pageSaidPlaying = pageSaidPlayingAt > 0,
                        isHandingOver = sniffedServer != null,
                        isKept = state.server in keptPages,
                        offAirMs = patience,
                    )
                ) {
                    embedOffAir()
                    continue
                }
            }

            when {
                // An adopted stream that has not reached READY 8 s after adoption is dropped;
                // since its page is still shown, giveUpOnServer refuses further adoption there and
                // keeps the page.
                sniffedServer != null
                    && _state.value.embed != null
                    && SystemClock.elapsedRealtime() - serverStartedAt > SNIFF_START_MS -> {
                    giveUpOnServer()
                }

                // A failed tune, or a page on screen, needs no stream checks.
                _state.value.status == TuneStatus.FAILED || _state.value.embed != null -> Unit

                channel?.let(::isDirectFilm) == true && sniffedServer == null -> {
                    // A direct film changes server only if no picture appears within 45 s; stalls
                    // after the first picture never switch it.
                    if (!hasPictureOnServer
                        && SystemClock.elapsedRealtime() - serverStartedAt > FILM_TUNING_MS
                    ) {
                        // Restarts the 45 s clock so the next tick does not fire again before
                        // whatever giveUpOnServer starts.
                        serverStartedAt = SystemClock.elapsedRealtime()
                        giveUpOnServer()
                    }
                }

                else -> {
                    // stalledFor is 0 when not stalled. During a round pause serverStartedAt lies
                    // ahead, so tuningMs is negative. Any action other than WAIT drops the server.
                    val stalledFor =
                        stalledSince?.let(SystemClock.elapsedRealtime()::minus) ?: 0L
                    val action = stallAction(
                        isAuto = _state.value.isAuto,
                        hasPicture = hasPictureOnServer,
                        tuningMs = SystemClock.elapsedRealtime() - serverStartedAt,
                        stalledMs = stalledFor,
                    )
                    if (action != StallAction.WAIT) giveUpOnServer()
                }
            }
        }
    }

    private fun giveUpOnServer() {
        val current = _state.value.server
        val sniffed = sniffedServer
        // Applies only when the failing stream was adopted from the current server's page.
        if (sniffed != null && sniffed == current) {
            val stream = channel?.streams?.getOrNull(sniffed)
            // The taken stream had a picture: the page may be reloaded to take it again.
            val canRenew = hasPictureOnServer &&
                _state.value.embed == null &&
                renewals < MAX_RENEWALS &&
                stream != null

            sniffedServer = null
            player.volume = 1f
            if (!canRenew) {
                // Without a renewal the page will be shown plainly from now on.
                sniffRefused = sniffRefused + sniffed
            }

            // The page is still shown: it stays, only the taken stream stops.
            if (_state.value.embed != null) {
                _state.update {
                    it.copy(isRenewing = false, isLoadingStream = false)
                }
                player.stop()
                return
            }
            // The page was hidden when the stream took over, so it comes back, renewing if
            // allowed.
            if (stream != null) {
                if (canRenew) renewals++
                showPage(sniffed, stream, renewing = canRenew)
                return
            }
        }

        // Counted before choosing the next server, so the ranking already sees this failure.
        updateHealth(current) { it.copy(failures = it.failures + 1) }

        // With manual choice, the failure stays on the chosen server.
        if (!_state.value.isAuto) {
            player.stop()
            _state.update { it.copy(status = TuneStatus.FAILED) }
            return
        }

        val next = nextCandidate(health(), current, tried)
        if (next != null) {
            play(next)
            return
        }

        // MAX_ROUNDS 2: the first two exhausted rounds each start another; the third fails. A
        // READY resets the count.
        rounds++
        if (rounds > MAX_ROUNDS) {
            player.stop()
            _state.update { it.copy(status = TuneStatus.FAILED) }
            return
        }

        // A new round through all the servers, after a short pause.
        tried = emptySet()
        // The pause is added to the tuning clock so stallAction does not count it.
        serverStartedAt = SystemClock.elapsedRealtime() + ROUND_PAUSE_MS

        val channelId = channel?.id
        // This job runs in the engine scope, not under channelJob, so opening another post does
        // not cancel it. The id check stops a pause that ends after a post change from starting a
        // server of the old post, and the auto check one that ends after a manual pick.
        scope.launch {
            delay(ROUND_PAUSE_MS)
            if (channel?.id == channelId && _state.value.isAuto) play(rankServers(health()).first())
        }
    }

    private fun mediaSourceFor(stream: Stream): MediaSource {
        // A fresh factory per stream carries its own user agent. Redirects between http and https
        // are allowed, and each request times out after 8 s.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(stream.userAgent ?: DEFAULT_USER_AGENT)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(HTTP_TIMEOUT_MS)
            .setReadTimeoutMs(HTTP_TIMEOUT_MS)

        // The Referer header is sent only when the stream names one.
        stream.referrer?.let {
            httpFactory.setDefaultRequestProperties(mapOf("Referer" to it))
        }

        val mediaItem = MediaItem.Builder()
            .setUri(stream.url)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(channel?.name)
                    .setIsPlayable(true)
                    .build(),
            )
            .apply {
                // An explicit MIME type picks HLS or DASH whatever the URL looks like; OTHER
                // leaves the choice to the factory.
                when (streamFormat(stream.url, stream.drm != null)) {
                    StreamFormat.HLS -> setMimeType(MimeTypes.APPLICATION_M3U8)
                    StreamFormat.DASH -> setMimeType(MimeTypes.APPLICATION_MPD)
                    StreamFormat.OTHER -> Unit
                }
                // A stream with DRM gets a Widevine configuration from its license data.
                stream.drm?.let { setDrmConfiguration(widevine(it)) }
            }
            .build()

        return DefaultMediaSourceFactory(httpFactory).createMediaSource(mediaItem)
    }

    /**
     * Multi-session lets the player open more than one DRM session for the item, each with the
     * stream's license headers.
     */
    private fun widevine(drm: StreamDrm) = MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
        .setLicenseUri(drm.licenseUrl)
        .setLicenseRequestHeaders(drm.headers)
        .setMultiSession(true)
        .build()

    /**
     * Times are in milliseconds; the int values go to APIs that take int.
     */
    companion object {
        private const val MAX_RENEWALS = 20
        private const val SNIFF_START_MS = 8_000L
        private const val WATCH_EVERY_MS = 500L
        private const val MAX_ROUNDS = 2
        private const val PAGE_ANSWER_WAIT_MS = 3_000L
        private const val FIRST_ANSWER_WAIT_MS = 1_800L
        private const val ROUND_PAUSE_MS = 1_500L
        private const val PAGE_PLAYING_GRACE_MS = 5_000L
        private const val RENEW_REVEAL_MS = 12_000L
        private const val FILM_REVEAL_MS = 25_000L
        private const val FILM_TUNING_MS = 45_000L
        private const val HTTP_TIMEOUT_MS = 8_000
        private const val MIN_BUFFER_MS = 15_000
        private const val MAX_BUFFER_MS = 50_000
        private const val START_BUFFER_MS = 1_200
        private const val REBUFFER_MS = 2_500

        // Only these errors get the single retry in onError; all others drop the server at once.
        private val DECODER_ERRORS = setOf(
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
        )
    }
}
