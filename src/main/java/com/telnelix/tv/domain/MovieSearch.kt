package com.telnelix.tv.domain

import com.telnelix.tv.data.Channel

/** Result of a title/provider/genre search. */
data class MovieSearch(val titles: List<Channel>, val providers: List<String>, val genres: List<String>)
