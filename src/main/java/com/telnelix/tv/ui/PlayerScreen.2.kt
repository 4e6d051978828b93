package com.telnelix.tv.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.view.Window
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.media3.common.util.UnstableApi
import com.telnelix.tv.R
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.Programme
import com.telnelix.tv.data.TvPrefs
import com.telnelix.tv.domain.TourTarget
import com.telnelix.tv.domain.endsPlaybackOnStop
import com.telnelix.tv.domain.tvTourTargets
import com.telnelix.tv.domain.wasInPip
import com.telnelix.tv.playback.LiveState
import com.telnelix.tv.playback.LiveTvEngine
import com.telnelix.tv.playback.PlayerHost
import com.telnelix.tv.playback.TvBackground
import kotlinx.coroutines.CoroutineScope

/**
 * Snapshot of screen inputs handed to PageFilm. currentId and hidden describe the channel at build
 * time, and onMoreCountries is a no-op.
 */
private class PlayerProps(
    val channels: List<Channel>,
    val activeGroup: String,
    val adultAllowed: Boolean,
    val currentId: String?,
    val favouriteIds: List<String>,
    val recentIds: List<String>,
    val hidden: Boolean,
    val viewChannelIds: List<String>,
    val viewName: String,
    val onSelect: (Channel) -> Unit,
    val onChangeView: () -> Unit,
    val onChannelChange: (Channel) -> Unit,
    val countryUrls: List<String>,
    val onCountryUrlsChange: (List<String>) -> Unit,
    val onMoreCountries: () -> Unit,
    val onIdleChange: (Boolean) -> Unit,
    val onActiveChange: (Boolean) -> Unit,
    val onEndPlayback: () -> Unit,
    val maxStreamHeight: Int,
)

private class FilmCallbacks(
    val onSelect: (Channel) -> Unit,
    val onChannelChange: (Channel) -> Unit,
    val onChangeView: () -> Unit,
    val onMoreCountries: () -> Unit,
    val onEndPlayback: () -> Unit,
)

/**
 * Shares the screen's MutableStates, so a panel toggled from PageFilm or from the screen shows the
 * same visibility on both sides.
 */
private class PageFilm(
    var channel: Channel,
    val props: PlayerProps,
    val cb: FilmCallbacks,
    val settingsVisible: MutableState<Boolean>,
    val guideVisible: MutableState<Boolean>,
    val infoVisible: MutableState<Boolean>,
    val tourVisible: MutableState<Boolean>,
    var liveState: State<LiveState>,
    val fillScreen: MutableState<Boolean>,
    val preferHd: MutableState<Boolean>,
    val ctx: Context,
    val scope: CoroutineScope,
    val activity: Activity?,
    val pipRaised: Boolean,
) {
    /**
     * Snapshot state, so composables reading these recompose when the screen updates them.
     */
    var programmes by mutableStateOf<List<Programme>>(emptyList())
    var openSettings by mutableStateOf<() -> Unit>({})
    var covered by mutableStateOf(false)
    var tools by mutableStateOf<FilmTools?>(null)
}

@OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(
    channel: Channel, myTMD: TvMyTMDConfig?, port: Int, prefs: TvPrefs,
    engine: LiveTvEngine, profiles: List<Profile>, activeProfileId: String?,
    activeGroup: String, adultAllowed: Boolean,
    countryUrls: List<String>, recentIds: List<String>,
    onSwitchProfile: (Profile) -> Unit,
    onSelect: (Channel) -> Unit,
    onChannelChange: (Channel) -> Unit,
    onChangeView: () -> Unit,
    onPickCountries: (List<String>) -> Unit,
    onIdleChange: (Boolean) -> Unit = {},
    onActiveChange: (Boolean) -> Unit = {},
    /** Full exit: stop playback and all background streams/foreground service. */
    onEndPlayback: () -> Unit = {},
    /** Whether app-wide PiP mode is enabled. */
    pipEnabled: Boolean = true,
    /** Max stream height. */
    maxStreamHeight: Int = 2160,
) {
    val params = myTMDList(myTMD, port)
    val providerHost = params.providerHost
    // A myTMD config marks on-demand mode, which changes the background, orientation and on-stop
    // behaviour above.
    val onDemand = myTMD != null
    val allChannels = params.allChannels
    val activeChannelIds = params.activeChannelIds
    val favouriteIds = params.favouriteIds
    val hiddenIds = params.hiddenIds
    val viewChannelIds = params.viewChannelIds
    val viewName = params.viewName
    val currentProfileId = params.currentProfileId
    // Adult channels keep browsing and editing off.
    val isPrivate = channel.adult
    // hidden is derived here from hiddenIds for the current channel only.
    val props = PlayerProps(
        channels = allChannels,
        activeGroup = activeGroup,
        adultAllowed = adultAllowed,
        currentId = channel.id,
        favouriteIds = favouriteIds,
        recentIds = recentIds,
        hidden = channel.id in hiddenIds,
        viewChannelIds = viewChannelIds,
        viewName = viewName,
        onSelect = onSelect,
        onChangeView = onChangeView,
        onChannelChange = onChannelChange,
        countryUrls = countryUrls,
        onCountryUrlsChange = onPickCountries,
        onMoreCountries = { },
        onIdleChange = onIdleChange,
        onActiveChange = onActiveChange,
        onEndPlayback = onEndPlayback,
        maxStreamHeight = maxStreamHeight,
    )

    val showMenu = remember { mutableStateOf(false) }
    var menuStartTab by remember { mutableStateOf(PlayerMenuTab.CHANNELS) }
    val showSettings = remember { mutableStateOf(false) }
    val showGuide = remember { mutableStateOf(false) }
    val showInfo = remember { mutableStateOf(false) }
    var pendingNumber by remember { mutableStateOf("") }

    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val activity = (ctx as? Activity)

    // Kept as a State, not just its value, so PageFilm reads the latest engine state when it needs
    // it.
    val liveStateRef = engine.state.collectAsState()
    val liveState by liveStateRef
    val channelProgrammes by pageEpgLoader(channel, scope)

    // Seeded from prefs only on first composition. Later changes in prefs are not re-read while
    // this screen stays.
    val fillScreen = remember { mutableStateOf(prefs.fillScreen) }
    val preferHd = remember { mutableStateOf(prefs.preferHd) }

    // Immersive landscape while the player is shown; the window is put back on dispose.
    DisposableEffect(Unit) {
        // On-demand playback (a myTMD config present) neither connects the background player nor
        // locks the orientation.
        if (!onDemand) {
            TvBackground.connect(ctx, engine.player)
        }
        val window: Window? = activity?.window
        val insetsController = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        // Read before the cutout mode is changed below, so onDispose can restore it. It is null
        // below API 28 or without a window, and then the restore is skipped.
        val originalCutoutMode =
            if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window.attributes.layoutInDisplayCutoutMode else null
        if (!onDemand) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        if (window != null) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode = edgeToEdgeCutoutMode()
            // Reassigning window.attributes is what makes the window apply the changed cutout
            // mode.
            window.attributes = attributes
        }
        // Bars stay hidden. A swipe shows them only transiently.
        insetsController?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose {
            insetsController?.show(WindowInsetsCompat.Type.systemBars())
            if (window != null) {
                WindowCompat.setDecorFitsSystemWindows(window, true)
            }
            if (window != null && originalCutoutMode != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val attributes = window.attributes
                attributes.layoutInDisplayCutoutMode = originalCutoutMode
                window.attributes = attributes
            }
            // On dispose the orientation goes to UNSPECIFIED, whatever it was before this screen,
            // including for on-demand.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    // Key-wake reveal + idle screensaver logic.
    buildIdleEffect(
        onDemand = onDemand,
        maxHeight = maxStreamHeight,
        liveState = liveState,
        showMenu = showMenu,
        showGuide = showGuide,
        showSettings = showSettings,
        showInfo = showInfo,
        onIdleChange = onIdleChange,
        savingRef = rememberUpdatedState(prefs.energySaving),
        engine = engine,
    )

    // Search + tour state, hoisted so the overlays below reach them.
    val searchQuery = remember { mutableStateOf("") }
    val searchFolderHint = remember { mutableStateOf(false) }
    val searchChips = remember { mutableStateOf(emptyList<SearchChip>()) }
    val showTour = remember { mutableStateOf(false) }
    val tourTargets = remember { mutableStateOf(emptyList<TourTarget>()) }

    // Sync the app-wide engine to this surface.
    buildPlayerEngineEffect(engine, channel)

    // Picture settings survive reboot via TvPrefs.
    LaunchedEffect(fillScreen.value, preferHd.value) {
        // Keyed on both values, so this also runs once on entry, writing back the values just
        // read.
        prefs.fillScreen = fillScreen.value
        prefs.preferHd = preferHd.value
    }

    // On stop: end playback when leaving for good, otherwise keep only the audio running.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        // On-demand sessions do nothing on stop.
        if (onDemand) return@LifecycleEventEffect
        // If PowerManager is unavailable, the screen counts as interactive.
        val interactive = ctx.getSystemService(PowerManager::class.java)?.isInteractive ?: true
        if (endsPlaybackOnStop(
                wasInPip(PlayerHost.isInPip.value, PlayerHost.pipLeftAtMs, SystemClock.elapsedRealtime()),
                PlayerHost.keepsAudio,
                interactive,
            )
        ) {
            onEndPlayback()
        } else if (liveState.embed == null) {
            engine.videoEnabled = false
        }
    }

    DisposableEffect(Unit) {
        // Clears the idle flag whenever this screen leaves composition, so the caller is not left
        // in idle after a screensaver.
        onDispose { onIdleChange(false) }
    }

    // Engine teardown: stop playback and background work.
    buildEngineTeardownEffect(engine)

    val filmCallbacks = FilmCallbacks(
        onSelect = onSelect,
        onChannelChange = onChannelChange,
        onChangeView = onChangeView,
        onMoreCountries = { },
        onEndPlayback = onEndPlayback,
    )

    // Closes the panels and starts the tour over the targets this screen offers.
    val startTour = {
        showMenu.value = false
        showGuide.value = false
        showSettings.value = false
        showInfo.value = false
        showTour.value = true
        tourTargets.value = tvTourTargets(
            onDemand,
            !channel.adult,
            channelProgrammes.isNotEmpty(),
            liveState.servers.size > 1,
        )
    }
    // Writes prefs at once as well as flipping the state that the effect above watches.
    val toggleFillScreen = {
        fillScreen.value = !fillScreen.value
        prefs.fillScreen = fillScreen.value
    }
    val togglePreferHd = {
        preferHd.value = !preferHd.value
        prefs.preferHd = preferHd.value
    }

    // Rebuilt on every composition with the current channel and programmes.
    val playerActions = playerActions(
        state = PlayerActionsState(
            channel = channel,
            prefs = prefs,
            ctx = ctx,
            scope = scope,
            activity = activity,
            fillScreen = fillScreen,
            preferHd = preferHd,
            engine = engine,
            allChannels = allChannels,
            channelProgrammes = channelProgrammes,
            providerHost = providerHost,
            onDemand = onDemand,
            onStartTour = startTour,
            onToggleFillScreen = toggleFillScreen,
            onTogglePreferHd = togglePreferHd,
        ),
        pages = PlayerActionsPages(
            props = props,
            cb = filmCallbacks,
            settingsVisible = showSettings,
            guideVisible = showGuide,
            infoVisible = showInfo,
            tourVisible = showTour,
            tourTargets = tourTargets,
            searchQuery = searchQuery,
            searchFolderHint = searchFolderHint,
            searchChips = searchChips,
        ),
    )

    // Created once per composition of this screen. channel, liveState and programmes are
    // reassigned below on every recomposition so the instance follows the current values. props
    // and filmCallbacks stay those of the first composition.
    val pageFilm = remember {
        PageFilm(
            channel, props, filmCallbacks,
            showSettings, showGuide, showInfo, showTour,
            liveStateRef, fillScreen, preferHd,
            ctx, scope, activity, pipRaised = false,
        )
    }
    pageFilm.channel = channel
    pageFilm.liveState = liveStateRef
    pageFilm.programmes = channelProgrammes

    // Runs after each committed composition, so covered and tools match the state actually on
    // screen. covered counts menu, guide, settings and info, but not the tour.
    SideEffect {
        pageFilm.openSettings = { showSettings.value = true }
        // The tour overlay does not count as covering the picture.
        pageFilm.covered = showMenu.value || showGuide.value || showSettings.value || showInfo.value
        pageFilm.tools = FilmTools(
            onDemand,
            !channel.adult,
            PictureState(liveState, fillScreen.value, preferHd.value),
            playerActions,
        )
    }

    // focusable so the Box can hold focus and receive the key events handled below.
    Box(
        Modifier.fillMaxSize()
            .focusable()
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                // While the engine reports buffering, every key returns false, so this handler
                // ignores it and it passes on unhandled. This check reads engine.state directly,
                // not the composed liveState.
                if (engine.state.value.buffering) return@onKeyEvent false
                when (e.key) {
                    // Channel keys return true even on a private channel, so they are consumed
                    // without switching and do not reach any other handler.
                    Key.ChannelUp -> { if (!isPrivate) { pendingNumber = ""; playerActions.chUp() }; true }
                    Key.ChannelDown -> { if (!isPrivate) { pendingNumber = ""; playerActions.chDown() }; true }
                    Key.DirectionUp, Key.DirectionDown -> {
                        if (!isPrivate) {
                            // Held-key acceleration: each 4 auto-repeats add one step, capped at 7
                            // extra. RepeatCount 0–3 gives 1 step, 4–7 gives 2, 9 gives 3, and 28
                            // or more gives the maximum of 8 steps per event.
                            val n = (e.nativeKeyEvent.repeatCount / 4).coerceAtLeast(0)
                            if (e.key == Key.DirectionUp) repeat(1 + n.coerceAtMost(7)) { playerActions.chUp() }
                            else repeat(1 + n.coerceAtMost(7)) { playerActions.chDown() }
                        }
                        true
                    }
                    // Going back to the previous channel is blocked while the current channel is
                    // in hiddenIds. The key is consumed either way.
                    Key.DirectionLeft -> { if (channel.id !in hiddenIds) playerActions.backChannel(); true }
                    Key.DirectionRight -> { playerActions.openGuide(); true }
                    Key.PageDown -> { if (!isPrivate) { pendingNumber = ""; playerActions.pageDown() }; true }
                    Key.PageUp -> { if (!isPrivate) { pendingNumber = ""; playerActions.pageUp() }; true }
                    Key.VolumeUp -> {
                        // Volume keys drive the music stream with the system volume UI and are
                        // always consumed. Nothing happens if the audio service is unavailable.
                        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                        am?.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
                        true
                    }
                    Key.VolumeDown -> {
                        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                        am?.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
                        true
                    }
                    Key.VolumeMute -> {
                        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                        am?.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI)
                        true
                    }
                    // Space toggles play/pause.
                    Key.Spacebar ->
                        if (liveState.buffering) false
                        else if (e.type == KeyEventType.KeyDown) { playerActions.togglePlay(); true } else true
                    // Enter (Center) collapses info bar first, then opens channel list.
                    Key.Enter, Key.NumPadEnter, Key.Center -> {
                        // Enter first only collapses an open info bar. The next press opens the
                        // channel menu.
                        when {
                            // Collapse info bar first, then open list on second press.
                            showInfo.value -> {
                                showInfo.value = false
                            }
                            else -> {
                                playerActions.openMenu()
                            }
                        }
                        true
                    }
                    // Physical back: panels -> exit.
                    Key.Back, Key.Escape -> {
                        // Back closes one panel per press in this order: menu, settings, guide,
                        // info, tour. It finishes the activity only when none is open.
                        when {
                            showMenu.value -> { showMenu.value = false }
                            showSettings.value -> { showSettings.value = false }
                            showGuide.value -> { showGuide.value = false }
                            showInfo.value -> { showInfo.value = false }
                            showTour.value -> { showTour.value = false }
                            else -> { (ctx as? Activity)?.finish() }
                        }
                        true
                    }
                    // Physical info key (T) toggles channel info bar.
                    Key.T -> { showInfo.value = !showInfo.value; true }
                    else -> false
                }
            }
    ) {
        // Tuning overlay while buffering.
        if (liveState.buffering) {
            // Drawn under everything declared later in this Box.
            TuningView(channel, liveState, Modifier.align(Alignment.Center))
        }

        // PageFilm when PiP is enabled, otherwise the bare picture layer.
        if (pipEnabled) {
            // With PiP disabled, only the bare picture layer is drawn and PageFilm is not
            // composed.
            PageFilm(pageFilm)
        } else {
            PictureLayer(engine, fillScreen.value, Modifier.fillMaxSize())
        }

        // Channel number keypad entry.
        ChannelNumberOverlay(
            pending = pendingNumber,
            channels = allChannels,
            onCommit = { n ->
                if (isPrivate) { pendingNumber = ""; return@ChannelNumberOverlay }
                val c = allChannels.firstOrNull { it.number == n }
                if (c != null) playerActions.select(c)
                pendingNumber = ""
            },
            onTimeout = { pendingNumber = "" },
        )

        // Collapsed tray until toggled.
        if (!PlayerHost.isInPip.value) {
            // On private channels the channels, browse and tour entries drop out, and guide, info
            // and settings remain. The tray is not drawn at all while in PiP.
            val menuItems = listOf(
                if (!isPrivate) Triple(Icons.AutoMirrored.Filled.List, stringResource(R.string.menu_tab_channels)) { playerActions.openMenu() } else null,
                if (!isPrivate) Triple(Icons.Outlined.Search, stringResource(R.string.menu_tab_browse)) { playerActions.openSearch() } else null,
                Triple(Icons.AutoMirrored.Filled.ViewList, stringResource(R.string.guide)) { playerActions.openGuide() },
                if (!isPrivate) Triple(Icons.Filled.Shuffle, stringResource(R.string.channel_tour)) { playerActions.openTour() } else null,
                Triple(Icons.Outlined.Info, stringResource(R.string.channel_info)) { playerActions.toggleInfoOverlay() },
                Triple(Icons.Filled.Settings, stringResource(R.string.settings)) { showSettings.value = true },
            ).filterNotNull()
            PlayerMenuTray(
                items = menuItems,
                modifier = Modifier.align(Alignment.TopEnd),
            )
        }

        // Channel menu: non-modal, no backdrop scrim.
        AnimatedVisibility(
            visible = showMenu.value,
            enter = fadeIn(tween(180)) + scaleIn(tween(180), initialScale = 0.965f),
            exit = fadeOut(tween(140)) + scaleOut(tween(140), targetScale = 0.985f),
            modifier = Modifier.fillMaxSize(),
        ) {
            // The menu may stay composed through its exit animation. Hide, change-view and library
            // actions do nothing on a private channel.
            PlayerMenu(
                channels = allChannels,
                activeGroup = activeGroup,
                adultAllowed = adultAllowed,
                currentId = channel.id,
                favouriteIds = favouriteIds,
                recentIds = recentIds,
                hidden = channel.id in hiddenIds,
                viewChannelIds = viewChannelIds,
                viewName = viewName,
                startTab = menuStartTab,
                onClose = { showMenu.value = false },
                onSelect = playerActions::select,
                onToggleHide = { if (!isPrivate) playerActions.toggleHide(it) },
                onToggleFavourite = playerActions::toggleFavourite,
                onMoveFavourite = playerActions::moveFavourite,
                onChangeView = {
                    if (!isPrivate) {
                        showMenu.value = false
                        onChangeView()
                    }
                },
                onOpenLibrary = {
                    if (!isPrivate) {
                        // The library opens as the menu with the BROWSE tab first.
                        menuStartTab = PlayerMenuTab.BROWSE
                        showMenu.value = true
                    }
                },
                settings = TvMenuFlags(liveState.embed != null, !isPrivate),
                onFlag = { playerActions.setFlag(it) },
                onSettingsOpen = { showSettings.value = true },
                modifier = Modifier.fillMaxSize(),
            )
        }

        AnimatedVisibility(
            visible = showGuide.value, enter = fadeIn(tween(260)), exit = fadeOut(tween(220)),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Programmes come as start/stop pairs. With no myTMD source every channel reads as
            // empty. Catch-up and programme playback are not offered here.
            GuideScreen(
                channels = allChannels, activeChannelIds = activeChannelIds,
                currentId = channel.id, providerHost = providerHost, port = port,
                readProgrammes = { streamId -> (engine.myTMDSource?.programmesFor(streamId) ?: emptyList()).map { it.start to it.stop } },
                onSelectChannel = { c -> showGuide.value = false; playerActions.select(c) },
                onCatchUp = null,
                onPlayProgramme = null,
                onClose = { showGuide.value = false },
            )
        }

        AnimatedVisibility(
            visible = showSettings.value, enter = fadeIn(tween(220)), exit = fadeOut(tween(180)),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Multitask is the inverse of engine.videoEnabled: turning it on disables video.
            SettingsPane(
                profiles = profiles,
                activeProfileId = currentProfileId,
                onSwitchProfile = onSwitchProfile,
                countryUrls = countryUrls,
                onPickCountries = onPickCountries,
                onMoreCountries = { },
                liveEmbed = liveState.embed,
                fillScreen = fillScreen.value,
                onFillScreen = {
                    fillScreen.value = it
                    prefs.fillScreen = it
                },
                preferHd = preferHd.value,
                onPreferHd = {
                    preferHd.value = it
                    prefs.preferHd = it
                },
                multitask = !engine.videoEnabled,
                onMultitask = { p -> engine.videoEnabled = !p },
                onClose = { showSettings.value = false },
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Tour overlay.
        AnimatedVisibility(
            visible = showTour.value, enter = fadeIn(tween(220)), exit = fadeOut(tween(180)),
            modifier = Modifier.fillMaxSize(),
        ) {
            buildTourController(
                active = showTour.value,
                targets = tourTargets.value,
                interval = prefs.tourInterval,
                onStop = playerActions::stopTour,
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Overlay channel info panel with background/blur.
        PlayerOverlay(
            visible = showInfo.value,
            channel = channel,
            channelNumber = channel.number,
            nowTitle = liveState.nowTitle,
            nowStart = liveState.nowStart,
            nowStop = liveState.nowStop,
            favourite = channel.id in favouriteIds,
            hidden = channel.id in hiddenIds,
            isPrivate = isPrivate,
            onAction = { action ->
                when (action) {
                    OverlayAction.Info -> { showInfo.value = false }
                    OverlayAction.ToggleFavourite -> playerActions.toggleFavourite(channel.id)
                    // Filters closes info and settings and opens the menu on BROWSE. It does
                    // nothing on private channels.
                    OverlayAction.Filters -> { if (!isPrivate) { showInfo.value = false; showSettings.value = false; menuStartTab = PlayerMenuTab.BROWSE; showMenu.value = true } }
                    // Both branches hide the info bar after toggling hide.
                    OverlayAction.ToggleHide -> { if (!isPrivate) { if (channel.id in hiddenIds) { playerActions.toggleHide(channel); showInfo.value = false } else { playerActions.toggleHide(channel); showInfo.value = false } } }
                }
            },
            modifier = Modifier.align(Alignment.BottomCenter),
        )

        // Bottom navigating focus scrim.
        PlayerBottomScrim(Modifier.align(Alignment.BottomCenter))

        // Now-playing info, shown only when no other panel is open.
        if (!showMenu.value && !showSettings.value && !showGuide.value) {
            // Hidden behind the menu, settings and guide, but still drawn under info and the tour.
            PageNowPlaying(channel, liveState, Modifier.fillMaxSize())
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
