package com.telnelix.tv.ui

import androidx.compose.runtime.Composer

import com.telnelix.tv.data.Channel

internal class PlayerScreenLambda9(
    private val `$channel`: Channel,
    private val `$isEpisodesOpen`: Boolean,
    private val `$isSubOpen`: Boolean,
    private val `$isTracksOpen`: Boolean,
    private val `$fetchSubtitleSearch`: () -> Unit,
    private val `$fetchSubtitleHdrezka`: () -> Unit,
    private val `$openSubtitleResults`: (Int) -> Unit,
    private val `$subFeed`: SearchFeed,
    private val `$subLangs`: SearchActions,
    private val `$fetchAudioFeed`: () -> Unit,
    private val `$resume`: Function3<*, *, *, *>,
    private val `$start`: Int,
    private val `$photoStart`: Int,
    private val `$$changed`: Int
) : Function2<Composer, Int, Unit> {
  /**
   * The call-time Composer and flags go last, after the captured `$$changed`, so
   * playerScreenLambda9 receives both masks and the two lists must stay aligned.
   */
  override fun invoke(it: Composer, changed: Int) {
    playerScreenLambda9(`$channel`, `$isEpisodesOpen`, `$isSubOpen`, `$isTracksOpen`, `$fetchSubtitleSearch`, `$fetchSubtitleHdrezka`, `$openSubtitleResults`, `$subFeed`, `$subLangs`, `$fetchAudioFeed`, `$resume`, `$start`, `$photoStart`, `$$changed`, it, changed)
  }
}
