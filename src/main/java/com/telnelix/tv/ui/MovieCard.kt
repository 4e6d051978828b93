/*
 * Draws one poster card that plays on click and, when focused, scales up 7% and gets a thicker
 * border. The focus report runs in an effect composed only while the card is focused on TV. The
 * effect is cancelled when focus moves away and restarts if the channel changes.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telnelix.tv.data.Channel

/**
 * A title's poster in a shelf or grid; click plays, long-press runs [onLongPress] when given.
 * On TV the focused card reports its title through [LocalTitleFocus]; browse rows show no name.
 */
@Composable
fun MovieCard(
    channel: Channel,
    width: Dp,
    isTv: Boolean,
    onPlay: () -> Unit,
    onLongPress: (() -> Unit)?,
    isBrowse: Boolean = false,
) {
    val onFocus = LocalTitleFocus.current
    val shape = RoundedCornerShape(10.dp)
    Pressable(onPlay, Modifier.width(width), onLongClick = onLongPress, focusScale = 1.07f) { focused ->
        if (isTv && focused) LaunchedEffect(channel, block = movieFocusEffect(channel, onFocus))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Focused cards get a 3 dp focusInk border and others a 1 dp border in the line
            // colour, both on the same rounded shape used for the clip.
            MovieCover(channel, Modifier.fillMaxWidth().clip(shape)
                .border(if (focused) 3.dp else 1.dp, if (focused) focusInk else line, shape))
            // Browse rows show posters alone; everywhere else the name is added below, brighter
            // when focused.
            if (!isBrowse) {
                Text(
                    channel.name,
                    color = if (focused) ink else muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
