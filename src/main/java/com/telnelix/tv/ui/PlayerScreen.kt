package com.telnelix.tv.ui

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.view.Window
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.telnelix.tv.R
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.Programme
import com.telnelix.tv.data.TvGraph
import com.telnelix.tv.domain.FoundEpisode
import com.telnelix.tv.domain.TourTarget
import com.telnelix.tv.domain.endsPlaybackOnStop
import com.telnelix.tv.domain.isFilmTitle
import com.telnelix.tv.domain.tvTourTargets
import com.telnelix.tv.domain.wasInPip
import com.telnelix.tv.playback.LiveState
import com.telnelix.tv.playback.LiveTvEngine
import com.telnelix.tv.playback.PlayerHost
import com.telnelix.tv.playback.TuneStatus
import com.telnelix.tv.playback.TvBackground
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** How long the info panel stays up before fading away. */
private const val INFO_VISIBLE_MS = 4_000L

/** How often the clock shown with the guide is refreshed. */
private const val CLOCK_TICK_MS = 30_000L

/** A guide that failed or is still pending is asked for again, a few times. */
private const val GUIDE_RETRY_MS = 6_000L
/**
 * With GUIDE_RETRY_MS, fetches happen at about 0, 6, 12 and 18 s. The loop then waits once more
 * before it ends.
 */
private const val GUIDE_ATTEMPTS = 4

/** How long the tour waits for the channel before it starts anyway, and the pause after. */
private const val TOUR_WAIT_MS = 8_000L
private const val TOUR_SETTLE_MS = 600L

/** How far the channel behind a failed tune is dimmed. */
private const val FAILED_DIM = 0.72f

/** The remote's Settings key. */
internal val SETTINGS_KEY = Key.Settings

/** Cutout mode that lets the video draw into the display cutout. */
private fun edgeToEdgeCutoutMode(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // R and above allow every edge. P and Q only have SHORT_EDGES.
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    } else {
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }

/**
 * Full-screen playback of a channel, either through the player or an embedded page, with its
 * info panel, menus and the first-run tour.
 *
 * [startTour] asks for the tour to run even when it has been seen; [onTourStarted] is called
 * when it starts.
 */
@Composable
fun PlayerScreen(
    channel: Channel,
    isTv: Boolean,
    isFavorite: Boolean,
    startTour: Boolean,
    onTourStarted: () -> Unit,
    onToggleFavorite: () -> Unit,
    onZap: (Int) -> Unit,
    searchFeed: SearchFeed,
    searchActions: SearchActions,
    onBack: () -> Unit,
    onSeasonRead: (Channel, String, List<FoundEpisode>) -> Unit = { _, _, _ -> },
) {
    val ctx = LocalContext.current
    val prefs = remember { TvGraph.get(ctx).prefs }
    val engine = remember {
        // Created once per screen with the prefs read now. Later HD and sound changes reach it
        // through setHd and setSound.
        LiveTvEngine(ctx, prefs.autoServer, prefs.preferHd, prefs.tvSound)
    }
    val liveState = engine.state.collectAsStateWithLifecycle()
    val live by liveState
    val threeD = engine.is3dAvailable.collectAsStateWithLifecycle()
    val inPip by PlayerHost.isInPip.collectAsStateWithLifecycle()

    // The info panel shows on each new channel and fades out a moment after playback starts.
    val infoState = remember(channel.id) { mutableStateOf(true) }
    var infoVisible by infoState
    /** Film page state, fresh for each channel. */
    val film = remember(channel.id) { PageFilm() }
    // Readers recompose only when film.time switches between null and non-null, not on every time
    // update.
    val hasFilm = remember(film) { derivedStateOf { film.time != null } }
    // Counts taps on the page, so the info panel's timer starts over with each one.
    val touchesState = remember { mutableIntStateOf(0) }
    var touches by touchesState
    // Servers menu is raised by the Servers button.
    val serversState = remember { mutableStateOf(false) }
    var serversOpen by serversState
    val guideOpen = remember { mutableStateOf(false) }
    val settingsOpen = remember { mutableStateOf(false) }
    val searchOpen = remember { mutableStateOf(false) }
    // Sound settings; a change applies right away.
    val tvSound = remember { mutableStateOf(prefs.tvSound) }
    /** The steps of the running tour, or null when none runs. */
    val tour = remember { mutableStateOf<List<TourTarget>?>(null) }
    val targets = remember { TourTargets() }
    val api = remember { TvGraph.get(ctx).api }
    /** The channel's programme guide. */
    val guideState = remember(channel.id) { mutableStateOf<List<Programme>>(emptyList()) }
    var guide by guideState
    /** The wall clock, refreshed every [CLOCK_TICK_MS]. */
    val nowState = produceState(initialValue = System.currentTimeMillis()) {
        // The loop ends when the screen leaves and produceState cancels it.
        while (true) {
            delay(CLOCK_TICK_MS)
            value = System.currentTimeMillis()
        }
    }
    val nowMs by nowState

    // Not keyed by channel, so fill and HD carry across zaps. Each toggle is also saved to prefs
    // at once.
    val fillState = remember { mutableStateOf(prefs.fillScreen) }
    var fill by fillState
    val hdState = remember { mutableStateOf(prefs.preferHd) }
    var hd by hdState

    val focusRequester = remember { FocusRequester() }
    // Null when the context is not an Activity. Then the cutout mode is left alone.
    val activity = ctx as? Activity

    // Shuts the menus and shows the tour's steps.
    val beginTour: () -> Unit = {
        serversOpen = false
        guideOpen.value = false
        settingsOpen.value = false
        searchOpen.value = false
        infoVisible = true
        tour.value = tvTourTargets(isTv, !channel.adult, guide.isNotEmpty(), live.servers.size > 1)
    }

    val actions = PlayerActions(
        onZap,
        onToggleFavorite,
        {
            fill = !fill
            prefs.fillScreen = fill
        },
        {
            hd = !hd
            prefs.preferHd = hd
        },
        { serversOpen = true },
        { settingsOpen.value = true },
        { searchOpen.value = true },
        { guideOpen.value = true },
        beginTour,
        onBack,
    )

    val settingsActions = SettingsActions(
        { mode ->
            val next = tvSound.value.copy(mode)
            prefs.tvSound = next
            tvSound.value = next
        },
        { on ->
            val (mode) = tvSound.value
            // Keeps the current mode and changes only the second value.
            val next = tvSound.value.copy(mode, on)
            prefs.tvSound = next
            tvSound.value = next
        },
        actions.onToggleHd,
        actions.onToggleFill,
        {
            settingsOpen.value = false
            runCatching { activity?.enterPictureInPictureMode(PictureInPictureParams.Builder().build()) }
        },
    )
    val pipSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /* Every channel starts with menus shut, so a panel left open for one channel does not
     * keep swallowing keys on the next. */
    LaunchedEffect(channel.id) {
        serversOpen = false
        guideOpen.value = false
        settingsOpen.value = false
        searchOpen.value = false
        engine.open(channel)
        // Remembered for launch, which reopens the last thing watched; adult channels and films are not.
        if (!channel.adult && !isFilmTitle(channel)) prefs.lastChannelId = channel.id
    }

    // The tour runs on first use, or when asked for.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per screen, not once per channel. The seen flag is
        // written before the wait, so leaving during the wait still counts the tour as seen.
        if (!startTour && prefs.tvTourSeen) return@LaunchedEffect
        prefs.tvTourSeen = true
        onTourStarted()
        // Gives up waiting after a while rather than holding the tour forever.
        withTimeoutOrNull(TOUR_WAIT_MS) { AwaitPicture(engine)() }
        delay(TOUR_SETTLE_MS)
        beginTour()
    }

    // A failed fetch or a guide still pending is asked for again, a few times.
    LaunchedEffect(channel.id) {
        // Adult channels never fetch a guide, so theirs stays empty.
        if (channel.adult) return@LaunchedEffect
        repeat(GUIDE_ATTEMPTS) {
            try {
                // A null answer keeps the guide as it was and still uses up an attempt. A pending
                // guide is shown right away and fetched again.
                api.guide(channel.id)?.let {
                    guide = it.programmes
                    // A settled guide is final.
                    if (!it.pending) return@LaunchedEffect
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a new channel or leaving the screen stops the
                // retries. The broad catch below would otherwise swallow it and keep looping.
                throw e
            } catch (_: Exception) {
                // Tried again after the delay.
            }
            delay(GUIDE_RETRY_MS)
        }
    }

    // Lets the video draw into the display cutout while the screen is up, immersive and in
    // landscape; the window is put back on dispose.
    DisposableEffect(Unit) {
        // Hands the player to the media session, so the sound can go on in the background.
        TvBackground.connect(ctx, engine.player)
        val window: Window? = activity?.window
        val insetsController = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        // Read before the cutout mode is changed below, so the dispose can restore it.
        val originalCutoutMode =
            if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window.attributes.layoutInDisplayCutoutMode else null
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        if (window != null) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }
        // layoutInDisplayCutoutMode exists from API 28 (P). The attributes are assigned back so
        // the window picks up the change.
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val cutoutMode = edgeToEdgeCutoutMode()
            window.attributes = window.attributes.apply { layoutInDisplayCutoutMode = cutoutMode }
        }
        // Bars stay hidden. A swipe shows them only transiently.
        insetsController?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController?.hide(WindowInsetsCompat.Type.systemBars())
        // Keyed on Unit, so playback is released once when the screen leaves, not on each zap.
        PlayerDisposeEffect(insetsController, window, originalCutoutMode, activity, ctx, engine)
    }

    // These also run at first composition, so the engine gets the current values at start.
    LaunchedEffect(hd) { engine.setHd(hd) }
    LaunchedEffect(tvSound.value) { engine.setSound(tvSound.value) }

    // Tells the host what is playing.
    LaunchedEffect(live.embed == null, live.status, live.videoWidth, live.videoHeight) {
        PlayerHost.update(
            PlayerHost.Playing(
                !isTv,
                live.embed == null && live.status == TuneStatus.PLAYING,
                live.videoWidth,
                live.videoHeight,
            ),
        )
    }

    // Stops everything this screen started and leaves it.
    val endChannel: () -> Unit = {
        EmbedRemote.silence()
        TvBackground.disconnect(ctx)
        engine.release()
        PlayerHost.update(PlayerHost.Playing())
        onBack()
    }

    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        // On TV, or with an embedded page, the channel ends when the app is stopped. Otherwise the
        // engine is kept with its video off, and ON_START turns the video back on.
        // If PowerManager is unavailable, the screen counts as interactive.
        val interactive = ctx.getSystemService(PowerManager::class.java)?.isInteractive ?: true
        if (isTv || live.embed != null || endsPlaybackOnStop(
                wasInPip(PlayerHost.isInPip.value, PlayerHost.pipLeftAtMs, SystemClock.elapsedRealtime()),
                PlayerHost.keepsAudio,
                interactive,
            )
        ) {
            endChannel()
        } else {
            engine.setVideoEnabled(false)
        }
    }

    // Coming back shows the video again.
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        engine.setVideoEnabled(true)
        engine.resume()
        PlayerHost.clearKeep()
    }

    // Closing the player's window ends the channel.
    LaunchedEffect(Unit) {
        // collect never returns on its own. It runs until the screen leaves.
        PlayerHost.windowClosed.collect { endChannel() }
    }

    // Asks once, off TV, for the notification permission.
    val notificationsAsk = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { PlayerHost.setDialogOpen(false) }
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. The asked flag is set
        // before launching, so a denial or dismissal is never followed by a second ask.
        if (!isTv &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !prefs.notificationsAsked &&
            ContextCompat.checkSelfPermission(ctx, "android.permission.POST_NOTIFICATIONS") !=
            PackageManager.PERMISSION_GRANTED
        ) {
            prefs.notificationsAsked = true
            // The host is told a dialog is up until the result callback clears it.
            PlayerHost.setDialogOpen(true)
            notificationsAsk.launch("android.permission.POST_NOTIFICATIONS")
        }
    }

    // Any change to a key restarts this effect and cancels a pending delay. So each tap
    // (touches), status change or menu toggle gives the panel a full INFO_VISIBLE_MS again.
    // The panel is hidden only while playing with nothing open; a menu or the tour keeps it up.
    LaunchedEffect(
        channel.id,
        infoVisible,
        live.status,
        serversOpen,
        guideOpen.value,
        settingsOpen.value,
        searchOpen.value,
        tour.value,
        touches,
    ) {
        if (infoVisible &&
            live.status == TuneStatus.PLAYING &&
            !serversOpen &&
            !guideOpen.value &&
            !settingsOpen.value &&
            !searchOpen.value &&
            tour.value == null
        ) {
            delay(INFO_VISIBLE_MS)
            infoVisible = false
        }
    }

    // With no menu and no tour up, focus goes back to the player.
    LaunchedEffect(serversOpen, guideOpen.value, settingsOpen.value, searchOpen.value, tour.value) {
        if (!serversOpen && !guideOpen.value && !settingsOpen.value && !searchOpen.value && tour.value == null) {
            // requestFocus throws while the requester is not yet attached, as on the first
            // composition. That failure is dropped.
            runCatching { focusRequester.requestFocus() }
        }
    }

    // This also runs at first composition with search shut, so onClosed is called once at start.
    LaunchedEffect(searchOpen.value) {
        if (searchOpen.value) searchActions.onOpened() else searchActions.onClosed()
    }

    // Tells the film bar what the player's tools act on right now.
    SideEffect {
        film.openSettings = { settingsOpen.value = true }
        film.isCovered = serversOpen || guideOpen.value || settingsOpen.value || searchOpen.value
        film.tools = FilmTools(isFavorite, !channel.adult, PictureState(live, fill, hd), actions)
    }

    // Of the enabled back handlers, the one added last wins. So the menu handlers below and the
    // film bar's take Back first, and onBack runs only when none of them is enabled.
    BackHandler(onBack = onBack)
    BackHandler(serversOpen) { serversOpen = false }
    BackHandler(guideOpen.value) { guideOpen.value = false }
    BackHandler(settingsOpen.value) { settingsOpen.value = false }
    BackHandler(searchOpen.value) { searchOpen.value = false }
    // Back from the film bar returns focus to the player.
    BackHandler(film.isBarFocused) { runCatching { focusRequester.requestFocus() } }
    CompositionLocalProvider(LocalTourTargets provides targets) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .focusRequester(focusRequester)
                .focusable()
                .onKeyEvent(
                    PlayerScreenKeyHandler(
                        film, onZap, onToggleFavorite, engine, channel, tour, focusRequester, serversState,
                        guideOpen, settingsOpen, searchOpen, infoState, liveState, guideState,
                    ),
                ),
        ) {
            val stream = live.embed
            AndroidView(
                factory = { c ->
                    PlayerView(c).apply {
                        useController = false
                        subtitleView?.isVisible = false
                        setShutterBackgroundColor(android.graphics.Color.BLACK)
                        // The last frame stays on screen when the player is reset, instead of the
                        // black shutter.
                        setKeepContentOnPlayerReset(true)
                        keepScreenOn = true
                        // Kept unfocusable so focus, and with it the key handler above, stays on
                        // the Box.
                        isFocusable = false
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    view.player = engine.player
                    view.resizeMode =
                        if (fill) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
                },
            )
            if (stream != null) {
                // Remembered inside the embed branch, so this scope is cancelled when the embed
                // goes away. A film page fetch still running is then dropped.
                val scope = rememberCoroutineScope()
                val pageApi = remember { TvGraph.get(ctx).api }
                EmbedPage(
                    stream,
                    Modifier
                        .fillMaxSize()
                        .alpha(if (live.isRenewing) 0f else 1f),
                    StreamAdopter(engine),
                    PageIsPlayingAction(engine),
                    fill,
                    if (isFilmTitle(channel)) stream.url else null,
                    { film.time = it },
                    { film.speech.addAll(it) },
                    { url, referrer, userAgent ->
                        scope.launch { fetchPageSubtitle(pageApi, film, url, referrer, userAgent) }
                    },
                    { found ->
                        if (channel.seasonPages.any { it.url == stream.url }) {
                            onSeasonRead(channel, stream.url, found)
                        }
                    },
                    {
                        // A tap on the page shuts one menu, checked in this order. Only with none
                        // open does it show the info panel and restart its timer.
                        if (serversOpen) {
                            serversOpen = false
                        } else if (guideOpen.value) {
                            guideOpen.value = false
                        } else if (settingsOpen.value) {
                            settingsOpen.value = false
                        } else if (searchOpen.value) {
                            searchOpen.value = false
                        } else {
                            infoVisible = true
                            touches++
                        }
                    },
                )
                PageFilmOverlay(film, channel)
            }
            if (stream == null) {
                // This layer exists only without an embed page, which reports its own taps through
                // the callback above. Here a tap closes every menu at once, or else toggles the
                // panel.
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(channel.id) {
                            detectPlayerTaps(channel, onZap, serversState, guideOpen, settingsOpen, searchOpen, engine, infoState)
                        },
                )
            }
            if (stream == null && isFilmTitle(channel)) {
                DriveFilmFromPlayer(film, engine, channel.id)
                PageFilmOverlay(film, channel)
            }
            // While the stream loads, the channel's name and a progress bar show on black.
            if (live.isLoadingStream) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        ChannelName(channel)
                        LinearProgressIndicator(
                            modifier = Modifier.width(180.dp),
                            color = yellow,
                            trackColor = Color.White.copy(alpha = 0.15f),
                        )
                    }
                }
            }
            // A failure takes precedence over the tuning and switching views.
            if (live.status == TuneStatus.FAILED) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = FAILED_DIM)),
                )
                FailedView(
                    channel,
                    live,
                    Modifier.align(Alignment.Center),
                    RetryAction(engine),
                    { serversOpen = true },
                    ShowPageAnywayAction(engine),
                )
            } else if (!live.hasPicture) {
                TuningView(channel, live, Modifier.align(Alignment.Center))
            } else if (live.status == TuneStatus.SWITCHING) {
                SwitchingNote(live, Modifier.align(Alignment.TopCenter))
            }
            // Until the film's time is known, taps over the film embed show the info panel instead
            // of reaching the page.
            if (stream != null && isFilmTitle(channel) && !hasFilm.value && live.status == TuneStatus.PLAYING) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(channel.id) {
                            detectInfoTaps(infoState, touchesState)
                        },
                )
            }
            // A tap outside an open menu closes it.
            if (serversOpen || guideOpen.value || settingsOpen.value || searchOpen.value) {
                // Drawn under the panels added after it, so only taps outside them reach this
                // layer.
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) {
                            detectHideOverlays(serversState, guideOpen, settingsOpen, searchOpen)
                        },
                )
            }

            AnimatedVisibility(
                infoVisible && !serversOpen && !guideOpen.value && !settingsOpen.value && !searchOpen.value &&
                    !inPip && !hasFilm.value,
                enter = fadeIn(),
                exit = fadeOut(),
                modifier = Modifier.align(Alignment.BottomCenter),
            ) {
                PlayerInfoBarContent(channel, isTv, isFavorite, actions, liveState, fillState, hdState, guideState, nowState)
            }
            if (isFilmTitle(channel) && !inPip) {
                EpisodesLayer(film, channel)
            }
            AnimatedVisibility(guideOpen.value && !inPip, enter = slideInHorizontally { it } + fadeIn(), exit = slideOutHorizontally { it } + fadeOut(), modifier = Modifier.align(Alignment.CenterEnd)) {
                PlayerGuideContent(guideState, nowState)
            }
            AnimatedVisibility(settingsOpen.value && !inPip, enter = slideInHorizontally { it } + fadeIn(), exit = slideOutHorizontally { it } + fadeOut(), modifier = Modifier.align(Alignment.CenterEnd)) {
                PlayerSettingsContent(settingsActions, tvSound, liveState, threeD, hdState, fillState, pipSupported)
            }
            AnimatedVisibility(searchOpen.value && !inPip, enter = slideInHorizontally { it } + fadeIn(), exit = slideOutHorizontally { it } + fadeOut(), modifier = Modifier.align(Alignment.CenterEnd)) {
                PlayerSearchPanelContent(searchFeed, searchActions, channel, searchOpen)
            }
            AnimatedVisibility(serversOpen && !inPip, enter = slideInHorizontally { it } + fadeIn(), exit = slideOutHorizontally { it } + fadeOut(), modifier = Modifier.align(Alignment.CenterEnd)) {
                PlayerServerPanelContent(prefs, engine, infoState, liveState, serversState)
            }
            // Drawn last so it sits over every panel. Clearing it lets the focus effect return
            // focus to the player.
            tour.value?.let { TourOverlay(it, targets, { tour.value = null }) }
        }
    }
}

// Shown while the stream is tuning: channel name, progress bar and, with several servers, their count.
@Composable
private fun TuningView(channel: Channel, state: LiveState, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ChannelName(channel)
        Text(
            stringResource(R.string.tuning_fastest),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        LinearProgressIndicator(
            modifier = Modifier.width(180.dp),
            color = Yellow,
            trackColor = Color.White.copy(alpha = 0.15f),
        )
        // The server count is shown only when there is more than one server. The quantity both
        // picks the plural form and fills the number.
        if (state.servers.size > 1) {
            Text(
                pluralStringResource(R.plurals.server_count, state.servers.size, state.servers.size),
                color = Color.White.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

@Composable
private fun SwitchingNote(state: LiveState, modifier: Modifier) {
    // A server index outside the list, including any index into an empty list, draws no note at
    // all rather than failing.
    val server = state.servers.getOrNull(state.server) ?: return
    // The background comes before the inset padding, so the gradient also covers the system-bar
    // area while the text stays inside the safe area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                androidx.compose.ui.graphics.Brush.verticalGradient(
                    listOf(Color.Black.copy(alpha = 0.75f), Color.Transparent),
                ),
            )
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 28.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A corner size of 50 percent turns the 8 dp box into a round dot.
        Box(Modifier.size(8.dp).background(Yellow, androidx.compose.foundation.shape.RoundedCornerShape(50)))
        Spacer(Modifier.width(10.dp))
        // The number shown is one-based, so index 0 appears as 1.
        Text(
            stringResource(R.string.switching_to, server.index + 1, server.label),
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun FailedView(
    channel: Channel,
    state: LiveState,
    modifier: Modifier,
    onRetry: () -> Unit,
    onChooseServer: () -> Unit,
    onShowPage: () -> Unit,
) {
    // Off air, a failed manually chosen server and a plain failed channel each get their own title.
    val title = when {
        state.isOffAir -> stringResource(R.string.server_off_air)
        // Off air is checked first. A manual failure is only named when there is a server to
        // switch to; with a single server the plain channel title is used.
        !state.isAuto && state.servers.size > 1 -> stringResource(R.string.server_failed_manual, state.server + 1)
        else -> stringResource(R.string.channel_failed)
    }
    Column(
        modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ChannelName(channel)
        if (state.isOffAir) {
            // Names the server that is off air.
            state.servers.getOrNull(state.server)?.let {
                // The position is one-based against the total, so index 1 of three servers shows 2
                // and 3.
                Text(
                    stringResource(R.string.server_short, it.index + 1, state.servers.size, it.label),
                    color = Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        if (state.isOffAir) {
            Text(
                stringResource(R.string.server_off_air_hint),
                color = Color.White.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PrimaryButton(stringResource(R.string.retry), onRetry)
            // The server picker is only offered when there is another server to choose.
            if (state.servers.size > 1) {
                FailedLink(stringResource(R.string.choose_server), onChooseServer)
            }
            if (state.isOffAir) {
                // Lets the viewer open the channel's page instead.
                FailedLink(stringResource(R.string.show_page), onShowPage)
            }
        }
    }
}

/**
 * Long channel names are cut to two centered lines ending in an ellipsis, and the 24dp horizontal
 * padding keeps the text off the container's edges.
 */
@Composable
private fun ChannelName(channel: Channel) {
    Text(
        channel.name,
        color = Color.White,
        fontWeight = FontWeight.Black,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineMedium,
        modifier = Modifier.padding(horizontal = 24.dp),
    )
}

/** A DPAD-activatable underlined text link; the underline turns yellow while [Pressable] reports it active. */
@Composable
private fun FailedLink(label: String, onClick: () -> Unit) {
    // When not pressed, the underline is white at 40% alpha, so it stays fainter than the
    // full-white label.
    Pressable(onClick) { pressed ->
        Text(
            label,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .padding(vertical = 12.dp)
                .underline(color = if (pressed) Yellow else Color.White.copy(alpha = 0.4f), thickness = 2.dp),
        )
    }
}
