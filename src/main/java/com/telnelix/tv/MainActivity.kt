package com.telnelix.tv

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.SvgDecoder
import com.telnelix.tv.domain.LeaveAction
import com.telnelix.tv.domain.leaveAction
import com.telnelix.tv.domain.pipAspect
import com.telnelix.tv.playback.PlayerHost
import com.telnelix.tv.ui.TvApp
import com.telnelix.tv.ui.TvTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    // Device capabilities, queried once.
    private val isTv by lazy { packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) }
    private val canPip by lazy { packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) }

    // The “keep listening” button on the PiP window: keeps the audio and moves the
    // task to the back.
    private val backgroundButton = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != ACTION_BACKGROUND_AUDIO) return
            PlayerHost.keepAudio()
            moveTaskToBack(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Volume keys adjust the media stream even when no sound is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)

        // One shared image loader, with SVG support and crossfade.
        Coil.setImageLoader(
            ImageLoader.Builder(this)
                .components { add(SvgDecoder.Factory()) }
                .crossfade(true)
                .build(),
        )

        // Start with a clean PiP and dialog state.
        PlayerHost.clearPip()
        // A flag left true from an earlier activity would make onUserLeaveHint skip every
        // background transition.
        PlayerHost.setDialogOpen(false)

        // Not exported, so only broadcasts from this app arrive; the PiP action's intent names
        // this package so it can still get here.
        ContextCompat.registerReceiver(
            this,
            backgroundButton,
            IntentFilter(ACTION_BACKGROUND_AUDIO),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        // Feed PiP changes straight into the shared host.
        addOnPictureInPictureModeChangedListener { info ->
            PlayerHost.setInPip(info.isInPictureInPictureMode, SystemClock.elapsedRealtime())

            // Leaving PiP while the activity is not started closes the player, unless
            // the audio is being kept.
            if (!info.isInPictureInPictureMode
                && !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                && !PlayerHost.keepsAudio
            ) {
                // Reaching here means PiP ended without the activity returning to the foreground,
                // so the player window is closed rather than left running hidden.
                PlayerHost.closeWindow()
            }
        }

        // Keep the PiP params (aspect, actions, auto-enter) in step with the player.
        lifecycleScope.launch {
            // Runs until the activity is destroyed; every new player value rebuilds the params, so
            // the aspect and actions follow the current stream.
            PlayerHost.playing.collect { player -> updatePipParams(player) }
        }

        setContent {
            TvTheme(dark = isSystemInDarkTheme()) {
                TvApp()
            }
        }
    }

    // Home pressed: enter PiP or keep the audio, as leaveAction decides.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val player = PlayerHost.playing.value
        if (!player.isActive) return
        // No background transition while a dialog is open.
        if (PlayerHost.isDialogOpen) return

        when (leaveAction(isTv, canPip, player.hasNativeStream)) {
            LeaveAction.ENTER_PIP -> {
                val entered = enterPip(player)
                // If PiP is refused, a native stream still keeps its audio.
                if (!entered && player.hasNativeStream) PlayerHost.keepAudio()
            }
            LeaveAction.KEEP_AUDIO -> PlayerHost.keepAudio()
            LeaveAction.NOTHING -> Unit
        }
    }

    override fun onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, so a failure here must not
        // skip the cleanup below.
        runCatching { unregisterReceiver(backgroundButton) }
        PlayerHost.clearPip()
        super.onDestroy()
    }

    /** Enters PiP; false if the OS refuses or the call throws. */
    private fun enterPip(player: PlayerHost.Playing): Boolean =
        runCatching { enterPictureInPictureMode(pipParams(player)) }.getOrDefault(false)

    private fun updatePipParams(player: PlayerHost.Playing) {
        if (!canPip) return
        runCatching { setPictureInPictureParams(pipParams(player)) }
    }

    /**
     * The window that PiP opens with, from what the player knows about the current
     * stream: its shape and the actions that can be offered for it.
     */
    private fun pipParams(player: PlayerHost.Playing): PictureInPictureParams {
        val (width, height) = pipAspect(player.videoWidth, player.videoHeight)
        return PictureInPictureParams.Builder()
            .setAspectRatio(Rational(width, height))
            // The background-audio action is offered only for a native stream.
            .setActions(if (player.hasNativeStream) listOf(headphonesAction()) else emptyList())
            .apply {
                // setAutoEnterEnabled exists only from API 31; older versions enter PiP only
                // through onUserLeaveHint.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Auto-enter PiP while playing, except on TV.
                    setAutoEnterEnabled(player.isActive && !isTv)
                }
            }
            .build()
    }

    /** The PiP “keep listening” action, delivered to backgroundButton. */
    private fun headphonesAction(): RemoteAction {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across every params
        // rebuild; an explicit mutability flag is required when targeting Android 12 and later.
        val intent = PendingIntent.getBroadcast(
            this,
            0,
            Intent(ACTION_BACKGROUND_AUDIO).setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val label = getString(R.string.pip_background_audio)
        return RemoteAction(Icon.createWithResource(this, R.drawable.ic_headphones), label, label, intent)
    }

    private companion object {
        /**
         * Must match both the IntentFilter and the PendingIntent's intent, or the PiP button does
         * nothing.
         */
        const val ACTION_BACKGROUND_AUDIO = "com.telnelix.tv.BACKGROUND_AUDIO"
    }
}
