package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel
import kotlinx.coroutines.CoroutineScope

// Effect block that reports the card's channel to onFocus.
internal fun movieFocusEffect(
    title: Channel,
    onFocus: (Channel) -> Unit,
): suspend CoroutineScope.() -> Unit = {
    onFocus(title)
}
