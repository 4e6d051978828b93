package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel
import com.telnelix.tv.domain.MovieRowView

/**
 * What the tiles do, kept in one object so it can be handed down as a whole.
 *
 * [onMore] and [onLongPress] take the row the tile sits in.
 */
public class BrowseActions(
    public val onPlay: (Channel) -> Unit,
    public val onPlayInRow: (Channel, List<Channel>) -> Unit,
    public val onDetails: (Channel) -> Unit,
    public val onMore: (MovieRowView) -> Unit,
    public val onLongPress: (MovieRowView) -> (Channel) -> Unit,
)
