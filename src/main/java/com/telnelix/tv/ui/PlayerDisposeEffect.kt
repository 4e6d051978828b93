/*
 * Undoes the player screen's window changes when its Compose effect is disposed, then resets the
 * player host and background state and releases the engine as the final step.
 */
package com.telnelix.tv.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.telnelix.tv.playback.LiveTvEngine
import com.telnelix.tv.playback.PlayerHost
import com.telnelix.tv.playback.TvBackground

/** Restores the system bars, cutout mode and orientation, then releases
 *  the engine. */
class PlayerDisposeEffect(
    private val insets: WindowInsetsControllerCompat?,
    private val window: Window?,
    private val cutoutMode: Int?,
    private val activity: Activity?,
    private val context: Context,
    private val engine: LiveTvEngine,
) : DisposableEffectResult {
    override fun dispose() {
        insets?.show(WindowInsetsCompat.Type.systemBars())
        // The cutout mode field exists only from API 28 (P), and a null saved mode means there is
        // nothing to restore.
        if (window != null && cutoutMode != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = cutoutMode
            // Assigning the edited attributes back is what makes the window apply them.
            window.attributes = lp
        }
        // Lets content lay out inside the system bars again.
        window?.let { WindowCompat.setDecorFitsSystemWindows(it, true) }
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        PlayerHost.update(PlayerHost.Playing())
        PlayerHost.clearKeep()
        TvBackground.disconnect(context)
        engine.release()
    }
}
