package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel

/** Callbacks the search screen hands back to its caller. */
class SearchActions(
    val onOpened: () -> Unit,
    val onClosed: () -> Unit,
    val onType: (String) -> Unit,
    val onPlay: (Channel, List<Channel>) -> Unit,
)
