package com.telnelix.tv.playback

import android.app.PendingIntent
import android.content.Intent
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.telnelix.tv.MainActivity
import com.telnelix.tv.data.TvGraph

/**
 * The radio keeps playing with the screen off and its activity closed:
 * playback lives in a [MediaSession] service.
 */
class RadioService : MediaSessionService() {

    /**
     * Null before onCreate and after onDestroy, and onGetSession hands controllers that null.
     */
    private var session: MediaSession? = null
    private var sound: RadioSoundEffects? = null

    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()
        // Cross-protocol redirects let a station's http address redirect to https. A stalled
        // stream fails after 10 s to connect or 20 s without data.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(USER_AGENT)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(CONNECT_TIMEOUT_MS)
            .setReadTimeoutMs(READ_TIMEOUT_MS)
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(http))
            // Music usage, with audio focus handled by the player.
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            // A bluetooth headset vanishing must not blast the room.
            .setHandleAudioBecomingNoisy(true)
            // Keeps the CPU and wifi awake with the screen off.
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        // SINGLE_TOP brings back an activity already on top instead of stacking a second copy.
        val mainActivity = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Added before the session is built, so the first ICY title already reaches the
        // notification.
        player.addListener(NowPlaying(player))

        // Volume and equalizer for the radio.
        sound = RadioSoundEffects(player, TvGraph.get(this).radioSound).also { it.start() }

        session = MediaSession.Builder(this, player)
            .setSessionActivity(mainActivity)
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    // Swiping the app from recents while it is not playing must actually
    // stop the service; if it plays on, the service stays.
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = session?.player
        // Stops when paused or with nothing queued.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        // Effects go first: they detach from the player and drop an equalizer bound to its audio
        // session, so the player must still exist.
        sound?.release()
        sound = null
        session?.run {
            // The service built the player, so it releases it along with the session.
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }

    /**
     * ICY stations say what song they are playing; that becomes the
     * current item's title, with the station as its artist.
     */
    private class NowPlaying(private val player: ExoPlayer) : Player.Listener {
        override fun onMetadata(metadata: Metadata) {
            // First non-blank ICY title; a stream that sends none leaves the item untouched.
            val title = (0 until metadata.length())
                .map { metadata.get(it) }
                .filterIsInstance<IcyInfo>()
                .mapNotNull { it.title?.trim()?.toString() }
                .firstOrNull { it.isNotEmpty() }
                ?: return
            val item = player.currentMediaItem ?: return
            // Only items that carry a station get retitled.
            val station = item.mediaMetadata.station?.toString() ?: return
            // Streams repeat the same title, and replacing the item each time would be wasted
            // work.
            if (item.mediaMetadata.title?.toString() == title) return // unchanged
            val meta = item.mediaMetadata.buildUpon()
                .setTitle(title.take(MAX_TITLE)) // bounded, whatever a stream sends
                .setArtist(station) // stays next to the song in the notification
                .build()
            // The item is replaced where it stands, at the current index.
            player.replaceMediaItem(player.currentMediaItemIndex, item.buildUpon().setMediaMetadata(meta).build())
        }
    }

    private companion object {
        const val USER_AGENT = "TelneLixTV/1.1 (Android)"
        const val MAX_TITLE = 160
        const val CONNECT_TIMEOUT_MS = 10_000
        const val READ_TIMEOUT_MS = 20_000
    }
}
