package com.telnelix.tv.domain

import com.telnelix.tv.data.AppRelease
import java.io.IOException

/**
 * Whether to offer [release]: available, with a download path starting with
 * "/", newer than the installed version and not the dismissed one.
 */
fun shouldOffer(release: AppRelease, installedVersionCode: Int, dismissedVersionCode: Int?): Boolean {
    if (!release.available || !release.downloadPath.startsWith("/")) return false
    if (release.versionCode <= installedVersionCode) return false
    // Dismissal hides only that exact version; a newer release is offered again.
    return dismissedVersionCode == null || release.versionCode != dismissedVersionCode
}

/** Lowercase hex string of [bytes]. */
@Throws(IOException::class)
fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
