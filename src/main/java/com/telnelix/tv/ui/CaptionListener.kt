package com.telnelix.tv.ui

import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup

/** Passes the player's trimmed, non-empty cue lines to the film as its stream caption. */
internal class CaptionListener(private val film: PageFilm) : Player.Listener {
    override fun onCues(cueGroup: CueGroup) {
        val text = cueGroup.cues.mapNotNull { it.text?.toString()?.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        // With no visible cue text, the caption becomes null rather than an empty string.
        film.streamCaption = text.ifEmpty { null }
    }
}
