package com.telnelix.tv.ui

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.Programme
import com.telnelix.tv.data.TvGraph
import com.telnelix.tv.domain.FoundEpisode
import com.telnelix.tv.domain.TourTarget
import com.telnelix.tv.domain.isFilmTitle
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
private val SETTINGS_KEY = Key(176)

/** Cutout mode that lets the video draw into the display cutout. */
private fun edgeToEdgeCutoutMode(): Int =
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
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
    val live by engine.state.collectAsStateWithLifecycle()
    val threeD by engine.is3dAvailable.collectAsStateWithLifecycle()
    val inPip by PlayerHost.isInPip.collectAsStateWithLifecycle()

    // The info panel shows on each new channel and fades out a moment after playback starts.
    var infoVisible by remember(channel.id) { mutableStateOf(true) }
    /** Film page state, fresh for each channel. */
    val film = remember(channel.id) { PageFilm() }
    // Readers recompose only when film.time switches between null and non-null, not on every time
    // update.
    val hasFilm = remember(film) { derivedStateOf { film.time != null } }
    // Counts taps on the page, so the info panel's timer starts over with each one.
    var buttonTouches by remember { mutableIntStateOf(0) }
    // Servers menu is raised by the Servers button.
    var serversOpen by remember { mutableStateOf(false) }
    val guideOpen = remember { androidx.compose.runtime.mutableStateOf(false) }
    val settingsOpen = remember { androidx.compose.runtime.mutableStateOf(false) }
    val searchOpen = remember { androidx.compose.runtime.mutableStateOf(false) }
    // Sound settings; a change applies right away.
    val tvSound = remember { androidx.compose.runtime.mutableStateOf(prefs.tvSound) }
    /** The steps of the running tour, or null when none runs. */
    val tour = remember { androidx.compose.runtime.mutableStateOf<List<TourTarget>?>(null) }
    val targets = remember { TourTargets() }
    val api = remember { TvGraph.get(ctx).api }
    /** The channel's programme guide. */
    var guide by remember(channel.id) { androidx.compose.runtime.mutableStateOf<List<Programme>>(emptyList()) }
    /** The wall clock, refreshed every [CLOCK_TICK_MS]. */
    val nowMs by produceState(initialValue = System.currentTimeMillis()) {
        // The loop ends when the screen leaves and produceState cancels it.
        while (true) {
            kotlinx.coroutines.delay(CLOCK_TICK_MS)
            value = System.currentTimeMillis()
        }
    }

    // Not keyed by channel, so fill and HD carry across zaps. Each toggle is also saved to prefs
    // at once.
    var fill by remember { mutableStateOf(prefs.fillScreen) }
    var hd by remember { mutableStateOf(prefs.preferHd) }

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
        tour.value = tourSteps(isTv, channel, live, guide)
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
    )

    /* Every channel starts with menus shut, so a panel left open for one channel does not
     * keep swallowing keys on the next. */
    LaunchedEffect(channel.id) {
        serversOpen = false
        guideOpen.value = false
        settingsOpen.value = false
        searchOpen.value = false
        engine.open(channel)
        // Remembered for launch, which reopens the last thing watched; adult channels and films are not.
        if (!channel.adult && !channel.isFilmTitle) prefs.lastChannelId = channel.id
    }

    // The tour runs on first use, or when asked for.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per screen, not once per channel. The seen flag is
        // written before the wait, so leaving during the wait still counts the tour as seen.
        if (!startTour && prefs.tvTourSeen) return@LaunchedEffect
        prefs.tvTourSeen = true
        onTourStarted()
        // Gives up waiting after a while rather than holding the tour forever.
        withTimeoutOrNull(TOUR_WAIT_MS) { engine.awaitTourReady() }
        kotlinx.coroutines.delay(TOUR_SETTLE_MS)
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
            kotlinx.coroutines.delay(GUIDE_RETRY_MS)
        }
    }

    // Lets the video draw into the display cutout while the screen is up.
    DisposableEffect(Unit) {
        val window = activity?.window
        // layoutInDisplayCutoutMode exists from API 28 (P). The attributes are assigned back so
        // the window picks up the change.
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val cutoutMode = edgeToEdgeCutoutMode()
            window.attributes = window.attributes.apply { layoutInDisplayCutoutMode = cutoutMode }
        }
        // Keyed on Unit, so playback is released once when the screen leaves, not on each zap.
        onDispose { PlayerHost.releasePlayback(engine, ctx, activity) }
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
        if (isTv || live.embed != null) {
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
            android.os.Build.VERSION.SDK_INT >= 33 &&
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
    // (buttonTouches), status change or menu toggle gives the panel a full INFO_VISIBLE_MS again.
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
        buttonTouches,
    ) {
        if (infoVisible &&
            live.status == TuneStatus.PLAYING &&
            !serversOpen &&
            !guideOpen.value &&
            !settingsOpen.value &&
            !searchOpen.value &&
            tour.value == null
        ) {
            kotlinx.coroutines.delay(INFO_VISIBLE_MS)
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

    // Tells the host what the remote's keys act on right now.
    SideEffect {
        PlayerHost.setControls(
            film,
            isFavorite,
            channel,
            actions,
            serversOpen || guideOpen.value || settingsOpen.value || searchOpen.value,
            live,
            fill,
            hd,
        )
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
                .onKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                    // Only KeyDown is acted on, so one press zaps or opens settings once and its
                    // KeyUp passes through.
                    when (event.key) {
                        Key.ChannelUp -> {
                            onZap(1)
                            true
                        }
                        Key.ChannelDown -> {
                            onZap(-1)
                            true
                        }
                        SETTINGS_KEY -> {
                            settingsOpen.value = true
                            true
                        }
                        else -> false
                    }
                },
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
                    engine::onEmbedState,
                    engine::onEmbedEnded,
                    fill,
                    if (channel.isFilmTitle) stream.url else null,
                    { film.time = it },
                    { film.speech.addAll(it) },
                    { url, title, year ->
                        scope.launch { film.page = pageApi.filmPage(url, title, year) }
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
                            buttonTouches++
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
                            detectTapGestures {
                                if (serversOpen || guideOpen.value || settingsOpen.value || searchOpen.value) {
                                    serversOpen = false
                                    guideOpen.value = false
                                    settingsOpen.value = false
                                    searchOpen.value = false
                                } else {
                                    infoVisible = !infoVisible
                                }
                            }
                        },
                )
            }
            if (stream == null && channel.isFilmTitle) {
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
                    engine::retry,
                    { serversOpen = true },
                    engine::nextServer,
                )
            } else if (!live.hasPicture) {
                TuningView(channel, live, Modifier.align(Alignment.Center))
            } else if (live.status == TuneStatus.SWITCHING) {
                SwitchingNote(live, Modifier.align(Alignment.TopCenter))
            }
            // Until the film's time is known, taps over the film embed show the info panel instead
            // of reaching the page.
            if (stream != null && channel.isFilmTitle && !hasFilm.value && live.status == TuneStatus.PLAYING) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(channel.id) {
                            detectTapGestures {
                                infoVisible = true
                                buttonTouches++
                            }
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
                            detectTapGestures {
                                serversOpen = false
                                guideOpen.value = false
                                settingsOpen.value = false
                                searchOpen.value = false
                            }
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
                ChannelInfo(channel, isTv, isFavorite, actions, live, fill, hd, guide, nowMs)
            }
            if (channel.isFilmTitle && !inPip) {
                EpisodesLayer(film, channel)
            }
            AnimatedVisibility(guideOpen.value && !inPip, enter = slideInHorizontally { it } + fadeIn(), exit = slideOutHorizontally { it } + fadeOut(), modifier = Modifier.align(Alignment.CenterEnd)) {
                GuidePanel(guide, nowMs)
            }
            AnimatedVisibility(settingsOpen.value && !inPip, enter = slideInHorizontally { it } + fadeIn(), exit = slideOutHorizontally { it } + fadeOut(), modifier = Modifier.align(Alignment.CenterEnd)) {
                SettingsPanel(settingsActions, tvSound.value, live, threeD, hd, fill)
            }
            AnimatedVisibility(searchOpen.value && !inPip, enter = slideInHorizontally { it } + fadeIn(), exit = slideOutHorizontally { it } + fadeOut(), modifier = Modifier.align(Alignment.CenterEnd)) {
                SearchPanel(searchFeed, searchActions, channel) { searchOpen.value = false }
            }
            AnimatedVisibility(serversOpen && !inPip, enter = slideInHorizontally { it } + fadeIn(), exit = slideOutHorizontally { it } + fadeOut(), modifier = Modifier.align(Alignment.CenterEnd)) {
                ServersPanel(prefs, engine, live) {
                    serversOpen = false
                    infoVisible = true
                }
            }
            // Drawn last so it sits over every panel. Clearing it lets the focus effect return
            // focus to the player.
            tour.value?.let { TourOverlay(it, targets, { tour.value = null }) }
        }
    }
}
