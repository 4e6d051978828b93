/*
 * Turns remote-control key presses on the player screen into actions: seeking or zapping, opening
 * and closing overlays, toggling a favorite or the info panel, and retrying a failed tune. The
 * handler is a KeyEvent-to-Boolean function, where true consumes the key and false lets it pass to
 * other handlers. It reads and writes Compose state holders shared with the screen through small
 * private helpers, so a flag set here changes what the screen shows. Checks run in a fixed
 * priority: tour, film dialogs, focused bar, pending jump, open overlays, then global shortcuts
 * and playback keys.
 */
package com.telnelix.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.Programme
import com.telnelix.tv.domain.TourTarget
import com.telnelix.tv.domain.hasSeasons
import com.telnelix.tv.playback.LiveState
import com.telnelix.tv.playback.LiveTvEngine
import com.telnelix.tv.playback.TuneStatus

internal class PlayerScreenKeyHandler(
    private val film: PageFilm,
    private val onZap: (Int) -> Unit,
    private val onToggleFavorite: () -> Unit,
    private val engine: LiveTvEngine,
    private val channel: Channel,
    private val tourState: MutableState<List<TourTarget>?>,
    private val focus: FocusRequester,
    private val isServersOpenState: MutableState<Boolean>,
    private val isGuideOpenState: MutableState<Boolean>,
    private val isSettingsOpenState: MutableState<Boolean>,
    private val isSearchOpenState: MutableState<Boolean>,
    private val isInfoVisibleState: MutableState<Boolean>,
    private val liveState: State<LiveState>,
    private val guideState: MutableState<List<Programme>>
) : Function1<KeyEvent, Boolean> {
  override operator fun invoke(e: KeyEvent): Boolean {
    // Only key-down events are handled, so a press is not acted on again when the key is released.
    if (e.type != KeyEventType.KeyDown) return false
    // While a tour target list is present, every key is left unconsumed for the tour.
    if (tourTargets(tourState) != null) return false
    // Any keypress wakes a ready film.
    if (film.isReady) film.wake()
    val key = e.key
    // Dialogs intercept the keys before the player does.
    if (film.isSubtitlesOpen) return false
    if (film.isEpisodesOpen) return false
    // A non-null syncFrom is handled like an open dialog, so the key is not consumed.
    if (film.syncFrom != null) return false
    // With the bar focused, Up moves focus to the player's requester and Down is swallowed; any
    // other key is passed on for the bar to use.
    if (film.isBarFocused) {
      when (key) {
        Key.DirectionUp -> runCatching { focus.requestFocus() }
        Key.DirectionDown -> {}
        else -> return false
      }
      return true
    }
    // A pending jump runs on a confirm key, which consumes the key; other keys fall through and
    // leave the jump pending.
    film.jump?.let { jump ->
      if (key == Key.DirectionCenter || key == Key.Enter ||
        key == Key.NumPadEnter) {
        jump()
        return true
      }
    }
    // While the server list is open, only Menu is consumed, and it closes the list; every other
    // key is left to the list.
    if (serversOpen(isServersOpenState)) {
      if (key == Key.Menu) setServersOpen(isServersOpenState, false)
      return key == Key.Menu
    }
    // Guide, settings and search each close on Menu or on their own key; any other key is left to
    // the open overlay.
    if (guideOpen(isGuideOpenState)) {
      val close = key == Key.Menu || key == Key.Guide
      if (close) setGuideOpen(isGuideOpenState, false)
      return close
    }
    if (settingsOpen(isSettingsOpenState)) {
      val close = key == Key.Menu || key == SETTINGS_KEY
      if (close) setSettingsOpen(isSettingsOpenState, false)
      return close
    }
    if (searchOpen(isSearchOpenState)) {
      val close = key == Key.Menu || key == Key.Search
      if (close) setSearchOpen(isSearchOpenState, false)
      return close
    }
    when (key) {
      SETTINGS_KEY -> {
        setSettingsOpen(isSettingsOpenState, true)
        return true
      }
      Key.Search -> {
        setSearchOpen(isSearchOpenState, true)
        return true
      }
    }
    when (key) {
      // When the film is ready, Right seeks forward and Left seeks back by STEP_S; otherwise they
      // zap one channel, with Right as +1.
      Key.DirectionLeft, Key.DirectionRight -> {
        val forward = key == Key.DirectionRight
        if (film.isReady) film.skip(if (forward) STEP_S else -STEP_S) else onZap(if (forward) 1 else -1)
      }
      Key.DirectionUp, Key.DirectionDown -> if (film.isReady) film.focusBar() else onZap(if (key == Key.DirectionUp) 1 else -1)
      Key.ChannelUp -> onZap(+1)
      Key.ChannelDown -> onZap(-1)
      // Order matters here: a long press toggles the favorite, other repeats are ignored, and a
      // failed tune is retried before play or pause is tried.
      Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> when {
        e.nativeKeyEvent.isLongPress -> {
          onToggleFavorite()
          setInfoVisible(isInfoVisibleState, true)
        }
        e.nativeKeyEvent.repeatCount != 0 -> {}
        liveOf(liveState).status == TuneStatus.FAILED -> engine.retry()
        film.isReady -> {
          film.toggle()
          setInfoVisible(isInfoVisibleState, true)
        }
        liveOf(liveState).embed != null -> {
          if (film.isReady) film.toggle() else EmbedRemote.press()
          setInfoVisible(isInfoVisibleState, true)
        }
        else -> {
          setInfoVisible(isInfoVisibleState, !infoVisible(isInfoVisibleState))
          engine.resume()
        }
      }
      // Repeated Menu events are ignored. Menu opens the first match: episodes if the channel has
      // seasons, then servers if there is more than one, then a non-empty guide.
      Key.Menu -> if (e.nativeKeyEvent.repeatCount == 0) {
        when {
          hasSeasons(channel) -> film.isEpisodesOpen = true
          liveOf(liveState).servers.size > 1 -> setServersOpen(isServersOpenState, true)
          guideOf(guideState).isNotEmpty() -> setGuideOpen(isGuideOpenState, true)
        }
      }
      // With an empty guide the key still reaches the return below and is consumed.
      Key.Guide -> if (guideOf(guideState).isNotEmpty())
          setGuideOpen(isGuideOpenState, true)
      Key.Info -> setInfoVisible(isInfoVisibleState, !infoVisible(isInfoVisibleState))
      else -> return false
    }
    // Every matched key is consumed, even when its branch changed nothing.
    return true
  }
}

// Readers and writers of the player screen's state holders.
private fun tourTargets(state: MutableState<List<TourTarget>?>) = state.value
private fun liveOf(state: State<LiveState>) = state.value
private fun guideOf(state: MutableState<List<Programme>>) = state.value
private fun serversOpen(state: MutableState<Boolean>) = state.value
private fun guideOpen(state: MutableState<Boolean>) = state.value
private fun settingsOpen(state: MutableState<Boolean>) = state.value
private fun searchOpen(state: MutableState<Boolean>) = state.value
private fun infoVisible(state: MutableState<Boolean>) = state.value
/**
 * Setters write straight to the shared state, and the screen's readers see the new value on
 * recomposition.
 */
private fun setServersOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setGuideOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSettingsOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSearchOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setInfoVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
