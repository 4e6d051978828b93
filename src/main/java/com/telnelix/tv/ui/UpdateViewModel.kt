package com.telnelix.tv.ui

import android.app.Application
import android.content.ActivityNotFoundException
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telnelix.tv.data.AppRelease
import com.telnelix.tv.data.TvGraph
import com.telnelix.tv.domain.shouldOffer
import com.telnelix.tv.update.AppUpdater
import com.telnelix.tv.update.InstallOutcome
import com.telnelix.tv.update.InstallOutcomes
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UpdateViewModel(application: Application) : AndroidViewModel(application) {

    private val graph = TvGraph.get(application)
    private val updater = AppUpdater(application, "https://release-host.example")

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Hidden)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    // The versionCode of an offer the user dismissed. Passed to shouldOffer so the
    // dialog does not pop back on the next resume after "Later".
    private var dismissedVersion: Int? = null

    // When the last check ran (elapsed realtime), so repeated resumes don't re-check
    // every time. Zero means no check is pending the throttle.
    private var lastCheckAt = 0L

    init {
        // Reports from the system installer: a cancel shows as such, anything else
        // as an install failure.
        viewModelScope.launch {
            InstallOutcomes.flow.collect { outcome ->
                val release = releaseOf(_state.value) ?: return@collect
                val kind = if (outcome is InstallOutcome.Cancelled) UpdateFailure.CANCELLED else UpdateFailure.INSTALL
                _state.value = UpdateState.Failed(release, kind)
            }
        }
    }

    /**
     * Runs the install here only when NeedsPermission is still the state, so a pending download is
     * not fetched again. If permission is still off, it returns without starting a check and the
     * state is kept.
     */
    fun onResume() {
        // Back from the Settings screen with the permission flipped on: finish the install.
        val current = _state.value
        if (current is UpdateState.NeedsPermission) {
            if (updater.canInstall()) install(current.release, current.apk)
            return
        }

        // Already on some part of the offer -> leave it alone.
        if (current != UpdateState.Hidden) return

        val now = SystemClock.elapsedRealtime()
        // Throttle: skip if the previous check was too recent.
        if (lastCheckAt != 0L && now - lastCheckAt < CHECK_EVERY_MS) return
        // Stamped before the launch, so a second resume during an in-flight check is throttled
        // instead of starting another request.
        lastCheckAt = now

        viewModelScope.launch {
            try {
                val latest = graph.api.latestRelease()
                // Re-check after the await: the state may have moved on meanwhile.
                // 88 is this build's versionCode.
                if (_state.value == UpdateState.Hidden && shouldOffer(latest, 88, dismissedVersion)) {
                    _state.value = UpdateState.Offer(latest)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope ends the coroutine instead of being
                // treated as a failed check.
                throw e
            } catch (_: Exception) {
                // A failed check is simply no offer; clear the throttle so the next resume retries.
                lastCheckAt = 0L
            }
        }
    }

    fun accept() {
        val release = releaseOf(_state.value) ?: return
        // Set before the coroutine starts, so the UI leaves Offer at once with progress at 0.
        _state.value = UpdateState.Downloading(release, 0f)
        viewModelScope.launch {
            val apk = try {
                updater.download(release) { f ->
                    _state.value = UpdateState.Downloading(release, f)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _state.value = UpdateState.Failed(release, UpdateFailure.DOWNLOAD)
                return@launch
            }
            if (updater.canInstall()) {
                install(release, apk)
            } else {
                // Without the install permission, ask for it first; onResume finishes
                // the install once it is granted.
                _state.value = UpdateState.NeedsPermission(release, apk)
            }
        }
    }

    fun openInstallPermission() {
        try {
            getApplication<Application>().startActivity(updater.installPermissionIntent())
        } catch (_: ActivityNotFoundException) {
            // No screen handles the permission intent: try the install anyway.
            val stranded = _state.value as? UpdateState.NeedsPermission ?: return
            install(stranded.release, stranded.apk)
        }
    }

    fun later() {
        // Null when nothing was on offer, which clears any earlier dismissal.
        dismissedVersion = releaseOf(_state.value)?.versionCode
        _state.value = UpdateState.Hidden
    }

    private fun install(release: AppRelease, apk: File) {
        // Set before launching, so onResume while the installer runs sees a non-Hidden state and
        // does nothing.
        _state.value = UpdateState.Installing(release)
        viewModelScope.launch {
            try {
                updater.install(apk)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _state.value = UpdateState.Failed(release, UpdateFailure.INSTALL)
            }
        }
    }

    /**
     * No else branch: adding an UpdateState subtype stops compiling until it is handled here.
     */
    private fun releaseOf(state: UpdateState): AppRelease? = when (state) {
        UpdateState.Hidden -> null
        is UpdateState.Offer -> state.release
        is UpdateState.Downloading -> state.release
        is UpdateState.NeedsPermission -> state.release
        is UpdateState.Installing -> state.release
        is UpdateState.Failed -> state.release
    }

    private companion object {
        /** Minimum gap between update checks. */
        const val CHECK_EVERY_MS = 30 * 60_000L
    }
}
