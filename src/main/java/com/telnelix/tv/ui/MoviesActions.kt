/*
 * Holds five callbacks, for playing, retrying, adding, clearing an add error and removing
 * channels, in one object.
 */
package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel

class MoviesActions(
    val onPlay: (Channel, List<Channel>) -> Unit,
    val onRetry: () -> Unit,
    val onAdd: (String, String, onSuccess: () -> Unit) -> Unit,
    val onClearAddError: () -> Unit,
    val onRemove: (Channel) -> Unit,
)
