package com.telnelix.tv.domain

import com.telnelix.tv.data.Stream
import kotlin.text.Regex

/**
 * Human label for a variant's resolution. Null for non-positive heights so an unknown
 * resolution never shows a bogus tag; anything below the 576p bucket reads as SD.
 */
fun qualityLabel(height: Int): String? = when {
    height <= 0 -> null
    height >= 2000 -> "4K"
    height >= 1000 -> "1080p"
    height >= 700 -> "720p"
    height >= 560 -> "576p"
    else -> "SD"
}

/**
 * Whether a row opens as an embedded watch page rather than a native stream: only
 * embed sources on an https page qualify.
 */
fun isShowableEmbed(stream: Stream): Boolean = stream.embed && stream.url.startsWith("https://")

/**
 * Whether the URL's path, without query or fragment, ends in an HLS or DASH manifest extension.
 */
fun isMediaManifest(url: String): Boolean {
    val path = url.substringBefore('#').substringBefore('?')
    return path.endsWith(".m3u8", ignoreCase = true) || path.endsWith(".mpd", ignoreCase = true)
}

/** Manifest flavour the player needs to choose the right media source. */
fun streamFormat(url: String, isEncrypted: Boolean): StreamFormat = when {
    // Encrypted streams are always DASH, whatever the URL says.
    isEncrypted -> StreamFormat.DASH
    // Unlike isMediaManifest, this searches the whole URL, query and fragment included.
    url.contains(".mpd", ignoreCase = true) -> StreamFormat.DASH
    url.contains(".m3u8", ignoreCase = true) -> StreamFormat.HLS
    else -> StreamFormat.OTHER
}

/**
 * Confirms a probe reply really is video before the player is asked to open the URL:
 * either the body starts like an HLS/DASH manifest, or the content type matches one of
 * the given media type prefixes.
 */
fun looksPlayable(head: String, contentType: String, mediaTypes: List<String>): Boolean {
    val type = contentType.lowercase()
    // A manifest signature in the body is enough even when the content type is generic.
    val magic = head.contains("#EXTM3U") || MPD_ROOT.containsMatchIn(head)
    return magic || mediaTypes.any { type.startsWith(it) }
}

// DASH root element, with or without a namespace prefix.
private val MPD_ROOT = Regex("<(?:[\\w-]+:)?MPD[\\s>]")

/** Same bar as the 720p bucket of [qualityLabel]. */
fun isHd(height: Int) = height >= 700
