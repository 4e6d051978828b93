package com.telnelix.tv.playback

import com.telnelix.tv.data.Stream

/** The format of the audio track playing now. */
data class AudioInfo(val mimeType: String?, val channels: Int)

/** What the engine tells the player screen about the channel it plays. */
data class LiveState(
    val channelId: String? = null,
    val servers: List<ServerView> = emptyList(),
    /** Index of the server playing or being tried. */
    val server: Int = 0,
    val isAuto: Boolean = true,
    val status: TuneStatus = TuneStatus.TUNING,
    val hasPicture: Boolean = false,
    val videoWidth: Int = 0,
    val videoHeight: Int = 0,
    /** The page shown instead of a stream, if any. */
    val embed: Stream? = null,
    /** The page is up but covered while its stream is being found. */
    val isRenewing: Boolean = false,
    val isLoadingStream: Boolean = false,
    val isOffAir: Boolean = false,
    val audio: AudioInfo? = null,
)
