package com.telnelix.tv.ui

import com.telnelix.tv.data.Channel

/** Featured channels and suggestions shown by search. */
data class SearchFeed(
    /** The featured channels. */
    val featured: List<Channel> = emptyList(),
    /** Suggested channels; empty when there are none. */
    val suggestions: List<Channel> = emptyList(),
    /** Header naming what the suggestions are for; empty when unset. */
    val suggestedFor: String = "",
)
