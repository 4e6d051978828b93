package com.telnelix.tv.ui

import com.telnelix.tv.domain.TvSound
import com.telnelix.tv.playback.AudioInfo

/** What the Settings sheet reads from the player screen: sound settings,
 *  the current audio info (if any), and display flags. The callbacks travel
 *  in [SettingsActions]. */
data class SettingsState(
    val sound: TvSound,
    val audio: AudioInfo?,
    /** Whether the 3D toggle is offered. */
    val is3dAvailable: Boolean,
    /** Whether HD mode is on. */
    val isHd: Boolean,
    /** Whether fill mode is on. */
    val isFill: Boolean,
    /** Whether the device can show picture-in-picture. */
    val pipSupported: Boolean,
)
