package com.telnelix.tv.ui

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telnelix.tv.data.Channel

/** A title's poster: its artwork (or monogram) filling a 2:3 frame. */
@Composable
fun MovieCover(title: Channel, modifier: Modifier = Modifier) {
    ChannelLogo(title, modifier.aspectRatio(2f / 3f), scale = 1f)
}
