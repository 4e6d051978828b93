package com.telnelix.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telnelix.tv.data.Channel

/**
 * Long channel names are cut to two centered lines ending in an ellipsis, and the 24dp horizontal
 * padding keeps the text off the container's edges.
 */
@Composable
private fun ChannelName(channel: Channel) {
    Text(
        channel.name,
        color = Color.White,
        fontWeight = FontWeight.Black,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineMedium,
        modifier = Modifier.padding(horizontal = 24.dp),
    )
}

/** A DPAD-activatable underlined text link; the underline turns yellow while [Pressable] reports it active. */
@Composable
private fun FailedLink(label: String, onClick: () -> Unit) {
    // When not pressed, the underline is white at 40% alpha, so it stays fainter than the
    // full-white label.
    Pressable(onClick) { pressed ->
        Text(
            label,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .padding(vertical = 12.dp)
                .underline(color = if (pressed) Yellow else Color.White.copy(alpha = 0.4f), thickness = 2.dp),
        )
    }
}
