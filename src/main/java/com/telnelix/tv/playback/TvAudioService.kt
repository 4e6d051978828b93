package com.telnelix.tv.playback

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.telnelix.tv.MainActivity

/**
 * Keeps the audio playing once the picture is gone (TV sleep, phone
 * lock, app switch) and puts it under remote's hand.
 */
class TvAudioService : MediaSessionService() {

    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // Without a player from TvBackground there is nothing to put in a session, so the service
        // stops itself instead of serving a null session.
        val player = TvBackground.player ?: run {
            stopSelf()
            return
        }
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        session = MediaSession.Builder(this, player)
            .setId(SESSION_ID)
            .setSessionActivity(openApp)
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        session

    /** The user removed the app's task: pause the sound and stop the service. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Pausing first stops the sound even if the player outlives this service.
        session?.player?.pause()
        stopSelf()
    }

    override fun onDestroy() {
        // Any failure while releasing is swallowed so the field is still cleared and
        // super.onDestroy always runs.
        runCatching { session?.release() }
        session = null
        super.onDestroy()
    }

    private companion object {
        const val SESSION_ID = "tv"
    }
}
