/*
 * Holds process-wide playback state in one object. Video activity and size, and whether
 * picture-in-picture is on, are exposed as StateFlows. Dialog and audio-keep flags are volatile
 * fields that only this object's methods set. A one-shot window-close signal is exposed as a
 * SharedFlow.
 */
package com.telnelix.tv.playback

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

object PlayerHost {
  data class Playing(
    val isActive: Boolean = false, val hasNativeStream: Boolean = false,
    val videoWidth: Int = 0, val videoHeight: Int = 0,
  )
  private val _playing = MutableStateFlow(Playing())
  val playing: StateFlow<Playing> = _playing.asStateFlow()
  private val _isInPip = MutableStateFlow(false)
  val isInPip: StateFlow<Boolean> = _isInPip.asStateFlow()

  @Volatile var isDialogOpen: Boolean = false
    private set
  @Volatile var keepsAudio: Boolean = false
    private set
  @Volatile var pipLeftAtMs: Long? = null
    private set
  /**
   * The single buffer slot lets tryEmit succeed without suspending. With no subscriber the event
   * is not kept, because replay is zero.
   */
  private val _windowClosed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
  val windowClosed: SharedFlow<Unit> = _windowClosed.asSharedFlow()
  fun closeWindow() { _windowClosed.tryEmit(Unit) }

  fun update(playing: Playing) { _playing.value = playing }
  fun setInPip(value: Boolean, nowMs: Long) {
    // The time is recorded only on a true-to-false change, so repeated false calls keep the first
    // exit time.
    if (_isInPip.value && !value) pipLeftAtMs = nowMs
    _isInPip.value = value
  }
  fun clearPip() { _isInPip.value = false; pipLeftAtMs = null }
  fun setDialogOpen(open: Boolean) { isDialogOpen = open }
  fun keepAudio() { keepsAudio = true }
  fun clearKeep() { keepsAudio = false }
}
