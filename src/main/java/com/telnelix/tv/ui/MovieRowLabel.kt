package com.telnelix.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telnelix.tv.R
import com.telnelix.tv.domain.FILM_GENRES
import com.telnelix.tv.domain.MovieRowView
import com.telnelix.tv.domain.RECENT_ROW
import com.telnelix.tv.domain.RECOMMENDED_ROW

// Label shown for a row of movies.
internal val movieRowLabel: @Composable (MovieRowView) -> String = { rowLabel(it) }

/** The string of each of [FILM_GENRES], in that order. */
val FILM_GENRE_LABELS = listOf(
    R.string.genre_action, R.string.genre_adventure, R.string.genre_animation, R.string.genre_comedy, R.string.genre_crime,
    R.string.genre_documentary, R.string.genre_drama, R.string.genre_family, R.string.genre_fantasy, R.string.genre_history,
    R.string.genre_horror, R.string.genre_music, R.string.genre_mystery, R.string.genre_romance, R.string.genre_scifi,
    R.string.genre_thriller, R.string.genre_war, R.string.genre_western, R.string.genre_indian, R.string.genre_turkish,
)

/** A row's heading: the server's name, else the copy of the rows built on the device. */
@Composable
fun rowLabel(row: MovieRowView): String = when {
    row.name != null -> row.name
    row.genre != null -> stringResource(FILM_GENRE_LABELS[FILM_GENRES.indexOf(row.genre)])
    row.isGenre -> stringResource(R.string.movies_genre_none)
    row.id == RECENT_ROW -> stringResource(R.string.movies_recent)
    row.id == RECOMMENDED_ROW -> stringResource(R.string.movies_recommended)
    row.isMine -> stringResource(R.string.movies_mine)
    else -> row.id
}
