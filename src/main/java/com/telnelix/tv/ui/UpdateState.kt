package com.telnelix.tv.ui

import com.telnelix.tv.data.AppRelease
import java.io.File

/** Where the in-app update stands; every phase past [Hidden] carries its release. */
sealed interface UpdateState {
    data object Hidden : UpdateState
    data class Offer(val release: AppRelease) : UpdateState
    /** [progress] runs 0..1. */
    data class Downloading(val release: AppRelease, val progress: Float) : UpdateState
    /** Downloaded to [apk]; waiting for the install permission. */
    data class NeedsPermission(val release: AppRelease, val apk: File) : UpdateState
    data class Installing(val release: AppRelease) : UpdateState
    data class Failed(val release: AppRelease, val reason: UpdateFailure) : UpdateState
}

enum class UpdateFailure { DOWNLOAD, CANCELLED, INSTALL }
