/*
 * Checks shouldOffer: a release is offered only when it is available, newer than the installed
 * version, not the dismissed one, and its download path starts with a slash.
 */
package com.telnelix.tv.update

import com.telnelix.tv.data.AppRelease
import com.telnelix.tv.domain.shouldOffer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateRulesTest {
    /**
     * Version 90, checked against the installed 88.
     */
    private val release = AppRelease(available = true, versionCode = 90, downloadPath = "/tv-90.apk")

    @Test
    fun onlyAnAvailableNewerUndismissedReleaseWithAPathIsOffered() {
        assertTrue(shouldOffer(release, 88, null))
        // Dismissing 89 does not hide 90.
        assertTrue(shouldOffer(release, 88, 89))
        assertFalse(shouldOffer(release.copy(available = false), 88, null))
        assertFalse(shouldOffer(release.copy(downloadPath = "tv-90.apk"), 88, null))
        assertFalse(shouldOffer(release, 90, null))
        assertFalse(shouldOffer(release, 91, null))
        assertFalse(shouldOffer(release, 88, 90))
    }
}
