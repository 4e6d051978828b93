/*
 * Renders the update flow's current UpdateState as a full-screen sheet, and renders nothing at all
 * when the state is Hidden. UpdateDialog picks the title, the primary action and whether a Later
 * button appears, then hands the state to Body, which draws the phase-specific text and progress
 * bar. releaseOf supplies the version name for the title, and megabytes formats the download size
 * shown in the offer. A single remembered FocusRequester is attached to whichever primary button
 * the phase needs, so remote-control focus lands on it.
 */
package com.telnelix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnelix.tv.R
import com.telnelix.tv.data.AppRelease

/**
 * Equals 1024 × 1024, so dividing a byte count by it gives mebibytes; for example, 5,242,880 bytes
 * becomes 5.0.
 */
private const val BYTES_PER_MB = 1_048_576f

/**
 * The in-app update prompt ([UpdateState]) shown as a full-screen sheet.
 * Downloading and Installing show progress and offer no way out; every other
 * phase can be closed or postponed with Later.
 */
@Composable
fun UpdateDialog(
    state: UpdateState,
    onAccept: () -> Unit,
    onLater: () -> Unit,
    onOpenPermission: () -> Unit,
) {
    // This return comes before any remember or string lookup, so a Hidden state composes nothing.
    if (state == UpdateState.Hidden) return

    // Downloading and Installing have no remaining decision for the user.
    val busy = state is UpdateState.Downloading || state is UpdateState.Installing

    // Remembered so the same requester survives recompositions and phase changes. It is attached
    // only to the primary button.
    val accept = remember { FocusRequester() }

    // For non-Failed phases the release is never null here, because releaseOf returns null only
    // for Hidden, which has already returned. The orEmpty call just unwraps the safe call.
    val title = when (state) {
        is UpdateState.Failed -> stringResource(R.string.update_failed_title)
        else -> stringResource(R.string.update_title, releaseOf(state)?.versionName.orEmpty())
    }

    // The close control is hidden while busy.
    FullScreenSheet(title = title, onDismiss = onLater, isDismissible = !busy) {
        Column(
            modifier = Modifier.widthIn(max = 560.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Body(state)

            // The primary action for the current phase, focused as it appears.
            val primary = when (state) {
                is UpdateState.Offer -> stringResource(R.string.update_now) to onAccept
                is UpdateState.NeedsPermission -> stringResource(R.string.update_allow) to onOpenPermission
                is UpdateState.Failed -> stringResource(R.string.retry) to onAccept
                else -> null
            }
            if (primary != null) {
                // runCatching in the effect below absorbs the exception that requestFocus throws
                // when the requester is not yet attached to a focusable node.
                PrimaryButton(
                    text = primary.first,
                    onClick = primary.second,
                    modifier = Modifier.focusRequester(accept),
                )
                // Keyed on the whole state so the button that takes over the spot
                // after a phase change gets focus too.
                LaunchedEffect(state) { runCatching { accept.requestFocus() } }
            }
            // Later and the sheet's close control both call onLater, so postponing and dismissing
            // behave the same.
            if (!busy) {
                SecondaryButton(stringResource(R.string.update_later), onLater)
            }
        }
    }
}

@Composable
private fun Body(state: UpdateState) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        when (state) {
            is UpdateState.Offer -> {
                // Shows the size from megabytes; for example, 15,728,640 bytes displays as "15.0".
                Text(
                    stringResource(R.string.update_body, state.release.megabytes()),
                    color = muted,
                )
                // Release notes can be empty; skip blank ones.
                if (state.release.notes.isNotBlank()) {
                    Text(
                        state.release.notes,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }

            is UpdateState.Downloading -> {
                Text(
                    stringResource(R.string.update_downloading),
                    color = muted,
                )
                // The lambda is read when the bar draws, so progress changes redraw the bar. The
                // indicator treats the value as a fraction from 0 to 1.
                LinearProgressIndicator(
                    progress = { state.progress },
                    modifier = Modifier.fillMaxWidth(),
                    color = brand,
                    trackColor = line,
                )
            }

            is UpdateState.NeedsPermission -> {
                Text(
                    stringResource(R.string.update_permission),
                    color = muted,
                )
            }

            // Installing reports no progress, so the bar is indeterminate.
            is UpdateState.Installing -> {
                Text(
                    stringResource(R.string.update_installing),
                    color = muted,
                )
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = brand,
                    trackColor = line,
                )
            }

            is UpdateState.Failed -> {
                // Used as an expression, this when must cover every UpdateFailure value, so adding
                // a new failure kind fails to compile until it gets a string here.
                val reason = when (state.reason) {
                    UpdateFailure.DOWNLOAD -> R.string.update_failed_download
                    UpdateFailure.CANCELLED -> R.string.update_failed_cancelled
                    UpdateFailure.INSTALL -> R.string.update_failed_install
                }
                Text(
                    stringResource(reason),
                    color = muted,
                )
            }

            // Kept only so the when stays exhaustive. UpdateDialog never calls Body with Hidden.
            UpdateState.Hidden -> Unit
        }
    }
}

/**
 * Every phase except Hidden carries its release. Because there is no else branch, a new
 * UpdateState subclass must be added here.
 */
private fun releaseOf(state: UpdateState): AppRelease? = when (state) {
    is UpdateState.Offer -> state.release
    is UpdateState.Downloading -> state.release
    is UpdateState.NeedsPermission -> state.release
    is UpdateState.Installing -> state.release
    is UpdateState.Failed -> state.release
    UpdateState.Hidden -> null
}

/**
 * String.format uses the default locale, so the decimal separator may be a comma. For example,
 * 3,670,016 bytes gives "3.5".
 */
private fun AppRelease.megabytes(): String = "%.1f".format(size / BYTES_PER_MB)
