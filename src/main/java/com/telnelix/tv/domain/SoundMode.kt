package com.telnelix.tv.domain

/**
 * Sound mode.
 */
enum class SoundMode {
    AUTO,

    STEREO,

    SURROUND;

    companion object {
        /** The mode of that name; an unknown name or null gives [AUTO]. */
        fun named(name: String?): SoundMode =
            entries.firstOrNull { it.name == name } ?: AUTO
    }
}
