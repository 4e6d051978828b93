package com.telnelix.tv.data

import kotlinx.serialization.Serializable

/**
 * A segment of the video to be skipped.
 */
@Serializable
data class SkipIntro(
    /**
     *  The start time of the segment.
     */
    val start: Int,
    /**
     *  The end time of the segment.
     */
    val end: Int,
)
