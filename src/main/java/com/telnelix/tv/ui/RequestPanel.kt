package com.telnelix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R
import com.telnelix.tv.data.Channel
import com.telnelix.tv.data.ChannelRequest
import com.telnelix.tv.data.DormantChannel
import com.telnelix.tv.domain.RequestStatus
import com.telnelix.tv.domain.requestFor
import com.telnelix.tv.domain.searchKey
import com.telnelix.tv.domain.shouldOfferQuery
import com.telnelix.tv.domain.statusOf

/** Cap on the dormant channels offered as askable rows. */
private const val MAX_DORMANT_ROWS = 8

/** Cap on the viewer's own requests listed. */
private const val MAX_MINE_ROWS = 10

/**
 * The "ask for a channel" panel.
 *
 * It has three parts:
 *  - **ask** — an "ask" affordance on each dormant row and an
 *    "ask for the one you typed" row when the search has no match
 *    ([shouldOfferQuery] rule);
 *  - **status** — the viewer's own requests and where each one stands;
 *  - **one-tap add** — a [RequestStatus.FOUND] request swaps its "ask" for an
 *    "add" button ([onAddToGrid]).
 *
 * Status comes from [statusOf]: this composable only renders what it is given.
 *
 * @param query Current search text — decides whether the "ask" row for a typed
 *   channel is offered.
 * @param playing Channels the grid already plays.
 * @param dormant The dormant channels that can be asked about.
 * @param myRequests This viewer's own requests.
 * @param selectedId The id (or search key) of the request currently being sent.
 * @param requestFailed Whether the last post failed — surfaced as a quiet hint.
 * @param addingRequestId The request whose one-tap add is in flight, if any.
 * @param addFailed Whether the last one-tap add failed — surfaced as a quiet hint.
 * @param onAsk Post a request for this query (and optional channel id).
 * @param onAddToGrid One-tap add for a FOUND request.
 */
@Composable
fun ChannelRequestPanel(
    query: String,
    playing: List<Channel>,
    dormant: List<DormantChannel>,
    myRequests: List<ChannelRequest>,
    selectedId: String?,
    requestFailed: Boolean,
    addingRequestId: String?,
    addFailed: Boolean,
    onAsk: (query: String, channelId: String?) -> Unit,
    onAddToGrid: (ChannelRequest) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 20.dp, bottom = 8.dp),
    ) {
        // This 1 dp rule separates the panel from whatever sits above it in the parent.
        Box(Modifier.fillMaxWidth().height(1.dp).background(line))
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.request_title),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = stringResource(R.string.request_hint),
            style = MaterialTheme.typography.bodySmall,
            color = muted,
            modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
        )

        // Today's dormant channels — each one can be asked about by id.
        for (channel in dormant.take(MAX_DORMANT_ROWS)) {
            // The localized country line shown as the subtitle.
            val countryLine = stringResource(R.string.request_known, channel.country)
            // A null result means the viewer has not asked for this channel yet, so the row falls
            // through to "sending" or the "ask" button.
            val request = requestFor(myRequests, channelId = channel.id, query = channel.name)
            RequestRow(
                title = channel.name,
                subtitle = countryLine,
                request = request,
                pending = selectedId == channel.id,
                onAsk = { onAsk(channel.name, channel.id) },
                onAdd = { request?.let(onAddToGrid) },
                adding = request != null && addingRequestId == request.id,
            )
        }

        // Offer to ask for the typed words when nothing matches them.
        if (shouldOfferQuery(query, playing, dormant)) {
            // The title and the posted text use the trimmed words. The request lookup and the
            // pending check below get the untrimmed query.
            val typed = query.trim()
            val request = requestFor(myRequests, channelId = null, query = query)
            // With a null request, both the add callback is a no-op and `adding` is false, so only
            // the ask path can fire.
            RequestRow(
                title = "«$typed»",
                subtitle = stringResource(R.string.request_words),
                request = request,
                pending = selectedId == searchKey(query),
                onAsk = { onAsk(typed, null) },
                onAdd = { request?.let(onAddToGrid) },
                adding = request != null && addingRequestId == request.id,
            )
        }
        // The two failure hints are independent, so both can show at once, the post failure first.
        if (requestFailed) {
            Text(
                text = stringResource(R.string.request_failed),
                style = MaterialTheme.typography.bodySmall,
                color = muted,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        if (addFailed) {
            Text(
                text = stringResource(R.string.request_add_failed),
                style = MaterialTheme.typography.bodySmall,
                color = muted,
                modifier = Modifier.padding(top = 6.dp),
            )
        }

        // The viewer's own requests and where each one stands.
        if (myRequests.isNotEmpty()) {
            Spacer(Modifier.height(18.dp))
            Text(
                text = stringResource(R.string.request_mine),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            // Only the first few requests are listed.
            for (request in myRequests.take(MAX_MINE_ROWS)) {
                // The minimum height keeps rows with a label at the same height as rows with a
                // button.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 40.dp)
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Weight 1 lets a long query ellipsize while the status on the right keeps its
                    // full width.
                    Text(
                        text = request.query,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(12.dp))
                    // A request whose add is in flight shows "adding" here as well as in its row
                    // above.
                    RequestState(
                        request = request,
                        adding = addingRequestId == request.id,
                        onAdd = { onAddToGrid(request) },
                    )
                }
                // The note appears only under a REJECTED request. It is also skipped when the note
                // itself is null.
                val note = request.note.takeIf { statusOf(request) == RequestStatus.REJECTED }
                if (note != null) {
                    Text(
                        text = note,
                        style = MaterialTheme.typography.bodySmall,
                        color = muted,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                }
            }
        }
    }
}

/**
 * One asked-for (or askable) channel — its name, a one-line qualifier, and on
 * the right either the state of the viewer's request, a "sending" label, or the
 * "ask" button.
 */
@Composable
private fun RequestRow(
    title: String,
    subtitle: String,
    request: ChannelRequest?,
    pending: Boolean,
    onAsk: () -> Unit,
    onAdd: () -> Unit,
    adding: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The text column takes the leftover width, so the button or status on the right is never
        // squeezed. Long titles are cut to one line.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = muted,
                maxLines = 1,
            )
        }
        when {
            // Order matters: an existing request outranks `pending`, so the "sending" label only
            // shows until the viewer's request appears in `myRequests`.
            request != null -> RequestState(request = request, adding = adding, onAdd = onAdd)
            pending -> Text(
                text = stringResource(R.string.request_sending),
                style = MaterialTheme.typography.labelLarge,
                color = muted,
            )
            else -> SecondaryButton(
                text = stringResource(R.string.request_ask),
                onClick = onAsk,
            )
        }
    }
}

/**
 * The state of one of the viewer's own requests: an "add" button for a FOUND
 * channel (the one-tap add), a label mid-add, and a status mark otherwise.
 */
@Composable
private fun RequestState(request: ChannelRequest, adding: Boolean, onAdd: () -> Unit) {
    when {
        // Checked before FOUND so the "add" button is replaced by a label while the add is in
        // flight, which keeps it from being tapped twice.
        adding -> Text(
            text = stringResource(R.string.request_adding),
            style = MaterialTheme.typography.labelLarge,
            color = muted,
        )
        statusOf(request) == RequestStatus.FOUND ->
            SecondaryButton(text = stringResource(R.string.request_add), onClick = onAdd)
        else -> StatusMark(request)
    }
}

/** The status of a request as a word, with a coloured dot unless it was rejected. */
@Composable
private fun StatusMark(request: ChannelRequest) {
    val status = statusOf(request)
    // Transparent doubles as "no dot" and is tested below, so REJECTED gets a bare word with no
    // dot or spacer.
    val dot: Color = when (status) {
        RequestStatus.ADDED -> brand
        RequestStatus.FOUND -> brand
        RequestStatus.OPEN -> muted
        RequestStatus.REJECTED -> Color.Transparent
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Without this check a rejected row would keep an 8 dp gap before its word.
        if (dot != Color.Transparent) {
            Box(Modifier.size(8.dp).background(dot, RoundedCornerShape(50)))
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = stringResource(
                when (status) {
                    RequestStatus.ADDED -> R.string.request_status_added
                    RequestStatus.FOUND -> R.string.request_status_found
                    RequestStatus.OPEN -> R.string.request_status_open
                    RequestStatus.REJECTED -> R.string.request_status_rejected
                },
            ),
            style = MaterialTheme.typography.labelLarge,
            color = if (status == RequestStatus.ADDED) ink else muted,
            fontWeight = if (status == RequestStatus.ADDED) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
