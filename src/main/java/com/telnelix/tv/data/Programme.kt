package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * One guide slot; start and stop are epoch milliseconds. A missing desc decodes as empty.
 */
@Serializable
data class Programme(val start: Long, val stop: Long, val title: String, val desc: String = "")
