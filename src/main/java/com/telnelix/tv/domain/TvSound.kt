package com.telnelix.tv.domain

/** The viewer's sound settings. */
data class TvSound(
    val mode: SoundMode = SoundMode.AUTO,
    val is3d: Boolean = false,
)

/** No limit on the channel count. */
const val ANY_CHANNEL_COUNT = Int.MAX_VALUE

private const val MONO = 1
private const val STEREO = 2
/**
 * Separate from STEREO: this caps track selection, while STEREO names a layout.
 */
private const val STEREO_CHANNELS = 2
private const val FIVE_ONE = 6
private const val SEVEN_ONE = 8

/** Dolby audio formats used for surround sound. */
val DOLBY_MIME_TYPES = listOf("audio/eac3-joc", "audio/eac3", "audio/ac3")

/**
 * Track selection constraints for a sound mode: a channel cap for Auto and
 * Stereo, the Dolby formats for Surround.
 */
fun audioPick(mode: SoundMode): AudioPick = when (mode) {
    // Auto and Stereo pass no format list.
    SoundMode.AUTO -> AudioPick(ANY_CHANNEL_COUNT, true, emptyList())
    SoundMode.STEREO -> AudioPick(STEREO_CHANNELS, true, emptyList())
    // Surround lifts the channel cap and restricts selection to the Dolby formats.
    SoundMode.SURROUND -> AudioPick(ANY_CHANNEL_COUNT, false, DOLBY_MIME_TYPES)
}

/** Display name per mime. */
private fun codecName(mimeType: String?): String? = when (mimeType) {
    "audio/eac3-joc" -> "Dolby Atmos"
    "audio/eac3" -> "Dolby Digital Plus"
    "audio/ac3" -> "Dolby Digital"
    "audio/ac4" -> "Dolby AC-4"
    "audio/vnd.dts", "audio/vnd.dts.hd", "audio/vnd.dts.hd;profile=lbr" -> "DTS"
    "audio/mp4a-latm" -> "AAC"
    "audio/mpeg" -> "MP3"
    "audio/mpeg-L2" -> "MP2"
    "audio/opus" -> "Opus"
    else -> null
}

private fun layoutName(channels: Int) = when {
    // Zero or negative counts add no layout, leaving the codec name alone.
    channels <= 0 -> null
    channels == MONO -> "Mono"
    channels == STEREO -> "Stereo"
    channels == FIVE_ONE -> "5.1"
    channels == SEVEN_ONE -> "7.1"
    // Other counts show as a number, e.g. 4 gives "4 ch".
    else -> "$channels ch"
}

/**
 * Label for an audio track, e.g. "Dolby Atmos · 5.1", or `null` when neither
 * the codec nor the channel layout is known.
 */
fun audioLabel(mimeType: String?, channels: Int): String? =
    listOfNotNull(codecName(mimeType), layoutName(channels)).joinToString(" · ").ifEmpty { null }
