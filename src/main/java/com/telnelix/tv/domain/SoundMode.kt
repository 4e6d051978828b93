package com.telnelix.tv.domain

/**
 * Режим звука.
 */
enum class SoundMode {
    AUTO,

    STEREO,

    SURROUND;

    companion object {
        /** Режим по имени; неизвестное имя или null — [AUTO]. */
        fun named(name: String?): SoundMode =
            entries.firstOrNull { it.name == name } ?: AUTO
    }
}
