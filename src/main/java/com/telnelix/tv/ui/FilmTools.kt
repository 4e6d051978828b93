package com.telnelix.tv.ui

/**
 * State and callbacks for the film bar's tool buttons: favourite status, picture state and
 * player actions.
 */
internal class FilmTools(
    val isFavorite: Boolean,
    val canFavorite: Boolean,
    val picture: PictureState,
    val actions: PlayerActions,
)
