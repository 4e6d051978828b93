/*
 * Immutable radio state snapshot. The defaults mean no station and idle.
 */
package com.telnelix.tv.playback

import com.telnelix.tv.data.RadioStation

data class RadioPlayback(
  val station: RadioStation? = null,
  val isPlaying: Boolean = false,
  val isBuffering: Boolean = false,
  val hasFailed: Boolean = false,
  val nowPlaying: String? = null,
)
