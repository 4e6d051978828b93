/*
 * Serializable record pairing a ChannelRequest with its channel id string.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class AddedChannel(val request: ChannelRequest, val channelId: String)
