package com.telnelix.tv.domain

/** Which audio track to ask the player for. */
data class AudioPick(
    /** The most audio channels to ask for. */
    val maxChannels: Int,
    /** Whether the choice is limited to what the device can play. */
    val constrainToDevice: Boolean,
    /** Audio formats to prefer, in order. */
    val preferredMimeTypes: List<String>,
)
