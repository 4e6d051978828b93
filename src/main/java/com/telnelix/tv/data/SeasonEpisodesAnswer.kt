package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * How many of the reported episodes the server added.
 */
@Serializable
data class SeasonEpisodesAnswer(val added: Int = 0)
