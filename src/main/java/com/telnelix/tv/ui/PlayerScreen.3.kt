package com.telnelix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R
import com.telnelix.tv.data.Channel
import com.telnelix.tv.playback.LiveState

@Composable
private fun SwitchingNote(state: LiveState, modifier: Modifier) {
    // A server index outside the list, including any index into an empty list, draws no note at
    // all rather than failing.
    val server = state.servers.getOrNull(state.server) ?: return
    // The background comes before the inset padding, so the gradient also covers the system-bar
    // area while the text stays inside the safe area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                androidx.compose.ui.graphics.Brush.verticalGradient(
                    listOf(Color.Black.copy(alpha = 0.75f), Color.Transparent),
                ),
            )
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 28.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A corner size of 50 percent turns the 8 dp box into a round dot.
        Box(Modifier.size(8.dp).background(Yellow, androidx.compose.foundation.shape.RoundedCornerShape(50)))
        Spacer(Modifier.width(10.dp))
        // The number shown is one-based, so index 0 appears as 1.
        Text(
            stringResource(R.string.switching_to, server.index + 1, server.label),
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun FailedView(
    channel: Channel,
    state: LiveState,
    modifier: Modifier,
    onRetry: () -> Unit,
    onChooseServer: () -> Unit,
    onShowPage: () -> Unit,
) {
    // Off air, a failed manually chosen server and a plain failed channel each get their own title.
    val title = when {
        state.isOffAir -> stringResource(R.string.server_off_air)
        // Off air is checked first. A manual failure is only named when there is a server to
        // switch to; with a single server the plain channel title is used.
        !state.isAuto && state.servers.size > 1 -> stringResource(R.string.server_failed_manual, state.server + 1)
        else -> stringResource(R.string.channel_failed)
    }
    Column(
        modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ChannelName(channel)
        if (state.isOffAir) {
            // Names the server that is off air.
            state.servers.getOrNull(state.server)?.let {
                // The position is one-based against the total, so index 1 of three servers shows 2
                // and 3.
                Text(
                    stringResource(R.string.server_short, it.index + 1, state.servers.size, it.label),
                    color = Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        if (state.isOffAir) {
            Text(
                stringResource(R.string.server_off_air_hint),
                color = Color.White.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PrimaryButton(stringResource(R.string.retry), onRetry)
            // The server picker is only offered when there is another server to choose.
            if (state.servers.size > 1) {
                FailedLink(stringResource(R.string.choose_server), onChooseServer)
            }
            if (state.isOffAir) {
                // Lets the viewer open the channel's page instead.
                FailedLink(stringResource(R.string.show_page), onShowPage)
            }
        }
    }
}
