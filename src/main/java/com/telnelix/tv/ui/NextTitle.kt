package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel

/** The title to hand off to, if any, together with the action that plays a title. */
class NextTitle(
    val title: Channel?,
    val play: (Channel) -> Unit,
)
