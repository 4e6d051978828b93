package com.telnelix.tv.ui

import android.content.pm.PackageManager
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.TvGraph
import com.telnelix.tv.domain.episodeBeside
import com.telnelix.tv.domain.nextInRow
import kotlinx.coroutines.delay

/** How often presence is reported to the server. */
private const val PRESENCE_EVERY_MS = 60_000L
private const val THEME_DARK = "dark"
private const val THEME_LIGHT = "light"

/** The root. Auth gates everything; then entitlement; then the streaming UI. */
@Composable
fun TvApp(
    sessionVm: SessionViewModel = viewModel(),
    tvVm: TvViewModel = viewModel(),
    radioVm: RadioViewModel = viewModel(),
    moviesVm: MoviesViewModel = viewModel(),
    updateVm: UpdateViewModel = viewModel(),
) {
    val session by sessionVm.session.collectAsStateWithLifecycle()
    val form by sessionVm.form.collectAsStateWithLifecycle()
    val tv by tvVm.state.collectAsStateWithLifecycle()
    val radio by radioVm.state.collectAsStateWithLifecycle()
    val playback by radioVm.playback.collectAsStateWithLifecycle()
    val update by updateVm.state.collectAsStateWithLifecycle()
    // Hoisted here so the grid keeps its scroll position while other screens are shown.
    val gridState = rememberLazyGridState()

    val moviesState by moviesVm.state.collectAsStateWithLifecycle()
    val moviesScroll = rememberScrollState()

    val context = LocalContext.current
    // Checked once for as long as this composable stays in the composition.
    val isTv = remember { context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) }

    // Theme: the saved choice, or the system setting when none is saved.
    val prefs = remember { TvGraph.get(context).prefs }
    // Saveable, so the section survives configuration changes and process recreation. `tour` uses
    // plain `remember` and is lost on recreation.
    var currentSection by rememberSaveable { mutableStateOf(Section.TV) }
    val systemDark = isSystemInDarkTheme()
    // Read from prefs only once. `toggleTheme` writes both the pref and this state, so they stay
    // equal.
    var theme by remember { mutableStateOf(prefs.theme) }
    // Any saved value other than the two constants, including none, follows the system setting.
    val darkTheme = when (theme) {
        THEME_DARK -> true
        THEME_LIGHT -> false
        else -> systemDark
    }
    // The next value comes from the effective theme, not the saved one. When following the system,
    // the first toggle saves the opposite of what the system shows. After that, a fixed choice is
    // always saved, and this toggle never returns to following the system.
    val toggleTheme = {
        val next = if (darkTheme) THEME_LIGHT else THEME_DARK
        prefs.theme = next
        theme = next
    }

    // One bundle for every search/filter screen, stable across recompositions.
    val searchActions = remember(tvVm) {
        SearchActions(
            onOpened = tvVm::loadFeatured,
            onClosed = tvVm::clearSuggestions,
            onType = tvVm::suggest,
            onPlay = tvVm::play,
        )
    }

    // Re-validate the session and look for a new release on every return to the foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // `LifecycleEventEffect` also delivers ON_RESUME when first composed into a resumed
        // lifecycle, so these run at launch too.
        sessionVm.refresh()
        updateVm.onResume()
    }
    // Leaving the app locks the adult section again.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        tvVm.lockAdult()
    }

    // Null for every state other than SignedIn, which gives the effects below a null account key.
    val signedIn = session as? SessionState.SignedIn
    val playing = tv.playing
    // The key is null while signed out, offline or loading. The effect also runs on first
    // composition, so the adult section starts locked.
    LaunchedEffect(signedIn?.overview?.account?.id) {
        // A change of account locks the adult section again.
        tvVm.lockAdult()
    }
    // Report presence once a minute while an account is signed in and the app is started;
    // restarted whenever the account, the playing channel or the lifecycle changes.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keying on the playing id restarts the loop, so a channel change reports presence at once
    // instead of waiting up to a minute. `repeatOnLifecycle` cancels the loop below STARTED and
    // relaunches it on each return, which also sends an immediate report.
    LaunchedEffect(signedIn?.overview?.account?.id, playing?.id, lifecycle) {
        // With no account, nothing is reported. Signing out changes the key to null and cancels
        // any running loop.
        if (signedIn?.overview?.account?.id == null) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                tvVm.reportPresence()
                delay(PRESENCE_EVERY_MS)
            }
        }
    }

    // Whether the tour is open.
    var tour by remember { mutableStateOf(false) }

    TvTheme(dark = darkTheme) {
        when (val current = session) {
            SessionState.Loading ->
                CheckingScreen()

            SessionState.Offline ->
                OfflineScreen(onRetry = sessionVm::refresh, onSignOut = sessionVm::signOut)

            SessionState.SignedOut ->
                AuthScreen(
                    form = form,
                    onSignIn = sessionVm::signIn,
                    onRegister = sessionVm::register,
                    onClearError = sessionVm::clearFormError,
                )

            is SessionState.SignedIn ->
                when {
                    !current.overview.access.entitled -> {
                        // Without access, radio playback stops.
                        LaunchedEffect(Unit) { radioVm.stopPlayback() }
                        // Only this exact state gets the device screen. Every other non-entitled
                        // state shows the paywall.
                        if (current.overview.access.state == "DEVICE_LIMIT") {
                            DeviceLimitScreen(
                                overview = current.overview,
                                onRemove = sessionVm::removeDevice,
                                onCheck = sessionVm::refresh,
                                onSignOut = sessionVm::signOut,
                            )
                        } else {
                            PaywallScreen(
                                overview = current.overview,
                                onCheck = sessionVm::refresh,
                                onSignOut = sessionVm::signOut,
                            )
                        }
                    }
                    else -> {
                        // Start only once we are actually entitled.
                        LaunchedEffect(Unit) { tvVm.ensureStarted() }
                        val playingNow = tv.playing

                        // Id of the channel last reached through the next-title jump.
                        var jumpedTo by remember { mutableStateOf<String?>(null) }
                        // Whether the current playback was reached through that jump.
                        var arrivedByJump by remember(playingNow?.id) {
                            // Recomputed only when the playing id changes. It is true exactly when
                            // the new channel is the one `jumpTo` last recorded. Zapping back to
                            // that same id later also counts as arriving by jump, until `jumpedTo`
                            // is overwritten.
                            mutableStateOf(playingNow?.id == jumpedTo)
                        }

                        // The title that plays next: the following episode, or the next channel
                        // in the zap list.
                        val willPlay = playingNow?.let {
                            // An episode moves to the following episode of its series. Anything
                            // else moves to the next channel of the zap list.
                            if (it.episodeOf != null) episodeBeside(it, +1)
                            else nextInRow(tv.zapList, it.id)
                        }
                        // Remembered once per ViewModel, so the lambda stays the same object
                        // across recompositions. Because `tv` is a delegated local, `tv.zapList`
                        // is read when the lambda runs, so it is the current zap list rather than
                        // the one from the first composition. `jumpedTo` is written before `play`,
                        // so it already holds the new id when the playing channel changes.
                        val jumpTo = remember(tvVm) {
                            { channel: Channel -> jumpedTo = channel.id; tvVm.play(channel, tv.zapList); Unit }
                        }
                        val next = NextTitle(willPlay, jumpTo)

                        CompositionLocalProvider(
                            LocalNextTitle provides next,
                        ) {
                        // The player shows while something plays, and the home screen only when
                        // nothing does.
                        if (playingNow != null) {
                            PlayerScreen(
                                channel = playingNow,
                                isTv = isTv,
                                isFavorite = playingNow.id in tv.favoriteSet,
                                startTour = tour,
                                onTourStarted = { tour = false },
                                onToggleFavorite = { tvVm.toggleFavorite(playingNow) },
                                onZap = tvVm::zap,
                                searchFeed = SearchFeed(tv.featured, tv.suggestions, tv.suggestedFor),
                                searchActions = searchActions,
                                onBack = tvVm::stop,
                                onSeasonRead = tvVm::readSeason,
                            )
                        } else {
                            MainScreen(
                                tv = tv,
                                radio = radio,
                                playback = playback,
                                overview = current.overview,
                                section = currentSection,
                                gridState = gridState,
                                movies = moviesState,
                                moviesVm = moviesVm,
                                moviesScroll = moviesScroll,
                                loading = tv.isLoading,
                                onSection = { s -> currentSection = s },
                                tvVm = tvVm,
                                radioVm = radioVm,
                                onToggleTheme = toggleTheme,
                                onSignOut = sessionVm::signOut,
                                onDeleteAccount = sessionVm::deleteAccount,
                                onSetAdultPin = { current, pin, onResult -> sessionVm.setAdultPin(current.orEmpty(), pin, onResult) },
                                onRemoveAdultPin = sessionVm::removeAdultPin,
                                onRemoveDevice = sessionVm::removeDevice,
                                onTvTour = {
                                    // Starting the tour also switches to the TV section.
                                    tour = true
                                    currentSection = Section.TV
                                    tvVm.startTour()
                                },
                            )
                        }
                        }
                    }
                }
        }
        // A newer release waiting for a yes, shown over whatever screen is current.
        UpdateDialog(update, updateVm::accept, updateVm::later, updateVm::openInstallPermission)
    }
}
