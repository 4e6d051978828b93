/*
 * Groups the live state with the fill and HD flags.
 */
package com.telnelix.tv.ui

import com.telnelix.tv.playback.LiveState

internal data class PictureState(val live: LiveState, val isFill: Boolean, val isHd: Boolean)
