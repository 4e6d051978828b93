package com.telnelix.tv.domain

/** An entry found as an episode: its episode number and source URL. */
data class FoundEpisode(val number: Int, val url: String)
