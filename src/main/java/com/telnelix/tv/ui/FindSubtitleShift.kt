package com.telnelix.tv.ui

import com.telnelix.tv.domain.Cue
import com.telnelix.tv.domain.SubtitleShift
import com.telnelix.tv.domain.bestSubtitleShift

/** Finds the subtitle shift that best matches the film's heard speech. */
internal suspend fun findSubtitleShift(cues: List<Cue>, film: PageFilm, speed: Double): SubtitleShift? =
    bestSubtitleShift(cues, film.speech, speed)
