package com.telnelix.tv.domain

/** One subtitle line: when it shows, when it goes, what it says. */
data class Cue(val start: Double, val end: Double, val text: String)
