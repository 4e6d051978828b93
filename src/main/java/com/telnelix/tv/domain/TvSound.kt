package com.telnelix.tv.domain

/** The viewer's sound settings. */
data class TvSound(
    val mode: SoundMode = SoundMode.AUTO,
    val is3d: Boolean = false,
)
