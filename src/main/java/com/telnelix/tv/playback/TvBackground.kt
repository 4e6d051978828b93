package com.telnelix.tv.playback

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture

/**
 * Hands the player to [TvAudioService] and keeps a controller
 * connected to it.
 */
object TvBackground {

    private var connecting: ListenableFuture<MediaController>? = null

    /** The session's player; the service stops itself when it is null. */
    @Volatile
    var player: Player? = null
        private set

    fun connect(context: Context, player: Player) {
        val appContext = context.applicationContext
        // Stored before the early return, so a repeat call still replaces the player while only
        // one controller build is ever pending.
        this.player = player
        if (connecting != null) return

        // Connecting this controller binds TvAudioService, whose onCreate reads [player]; that is
        // why the player is set first.
        connecting = MediaController.Builder(
            appContext,
            SessionToken(appContext, ComponentName(appContext, TvAudioService::class.java)),
        ).buildAsync()
    }

    /**
     * Releases the controller, drops the player and stops the service
     * outright.
     */
    fun disconnect(context: Context) {
        val appContext = context.applicationContext
        // releaseFuture covers both a finished and a still pending connection.
        connecting?.let(MediaController::releaseFuture)
        connecting = null
        // Cleared before stopping, so a service created again later finds no player and stops
        // itself.
        player = null
        appContext.stopService(Intent(appContext, TvAudioService::class.java))
    }
}
