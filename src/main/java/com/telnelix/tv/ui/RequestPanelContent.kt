/*
 * Adapts the channel request panel into a composable function object, so it fits anywhere a
 * parameterless composable lambda is expected. The state, visible channels and callbacks are fixed
 * at construction, and each invocation reads the state's current fields and forwards them to
 * ChannelRequestPanel.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.ChannelRequest

/** The channel request panel, built from the current state and padded horizontally. */
class RequestPanelContent(
    private val state: TvUiState,
    private val visible: List<Channel>,
    private val onAsk: (name: String, channelId: String?) -> Unit,
    private val onAddToGrid: (ChannelRequest) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // The visible channels fill the playing list, and askingKey marks which entry is selected.
        ChannelRequestPanel(
            query = state.query,
            playing = visible,
            dormant = state.dormant,
            myRequests = state.myRequests,
            selectedId = state.askingKey,
            requestFailed = state.hasAskFailed,
            addingRequestId = state.addingRequestId,
            addFailed = state.hasAddFailed,
            onAsk = onAsk,
            onAddToGrid = onAddToGrid,
            modifier = Modifier.padding(horizontal = 6.dp),
        )
    }
}
