/*
 * Enumerates the glyphs that the film bar's buttons can show.
 */
package com.telnelix.tv.ui

/** Film-bar glyphs. */
enum class FilmIcon {
    PLAY, PAUSE, BACK_10, FORWARD_10, PREVIOUS, NEXT,
    STAR, STAR_ON, SEARCH, FILL, FIT, SERVERS, SUBTITLES, EPISODES, CLOSE,
}
