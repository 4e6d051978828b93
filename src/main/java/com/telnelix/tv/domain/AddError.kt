package com.telnelix.tv.domain

/** Why we couldn't put a stream on the TV. */
enum class AddError {
    /** Nothing is playing here any more. */
    NOT_PLAYING,
    /** Playing, but no stream we can relay. */
    NO_STREAM,
    /** The grid is already full. */
    FULL,
    /** Past what the backend will relay for us at once. */
    TOO_MANY,
    /** The backend refused the stream. */
    INVALID,
    /** No network or no phone pairing. */
    NETWORK,
    /**
     * A failure that none of the values above describes.
     */
    UNKNOWN,
}
