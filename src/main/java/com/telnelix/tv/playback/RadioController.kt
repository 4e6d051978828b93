/*
 * Plays radio stations through a media3 MediaController bound to RadioService, and mirrors player
 * callbacks into a RadioPlayback StateFlow. play and toggle go through withController, which
 * connects lazily and then reuses one controller. pause and stop do nothing to the player until a
 * connection exists.
 */
package com.telnelix.tv.playback

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.telnelix.tv.data.RadioStation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RadioController(context: Context) {
    private val appContext = context.applicationContext
    private val _state = MutableStateFlow(RadioPlayback())
    val state: StateFlow<RadioPlayback> = _state.asStateFlow()
    private var controller: MediaController? = null
    private var connecting: ListenableFuture<MediaController>? = null

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Playing clears an earlier failure, while pausing keeps the current hasFailed value.
            _state.update { it.copy(isPlaying = isPlaying, hasFailed = if (isPlaying) false else it.hasFailed) }
        }
        override fun onPlaybackStateChanged(playbackState: Int) {
            _state.update { it.copy(isBuffering = playbackState == Player.STATE_BUFFERING) }
        }
        override fun onPlayerError(error: PlaybackException) {
            _state.update { it.copy(isPlaying = false, isBuffering = false, hasFailed = true) }
        }
        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            val station = _state.value.station ?: return
            val title = mediaMetadata.title?.toString()?.trim().orEmpty()
            // Blank titles, or titles equal to the station name, become null, so nowPlaying holds
            // only titles that differ from the station name. Nothing changes while no station is
            // set.
            _state.update { it.copy(nowPlaying = title.takeIf { value -> value.isNotEmpty() && value != station.name }) }
        }
    }

    fun play(station: RadioStation) {
        // Replaces the whole state, which drops the old nowPlaying and failure, and shows
        // buffering before the controller is even connected.
        _state.value = RadioPlayback(station = station, isBuffering = true)
        withController { player ->
            player.setMediaItem(mediaItemFor(station))
            player.prepare()
            player.play()
        }
    }

    fun toggle() {
        val station = _state.value.station ?: return
        // When the player is idle or last failed, play runs again so the media item is set and
        // prepared anew. Otherwise toggle pauses or resumes.
        withController { player ->
            if (player.isPlaying) player.pause()
            else if (player.playbackState == Player.STATE_IDLE || _state.value.hasFailed) play(station)
            else player.play()
        }
    }

    fun pause() { controller?.pause() }

    fun stop() {
        controller?.apply {
            stop()
            clearMediaItems()
        }
        _state.value = RadioPlayback()
    }

    private fun withController(action: (MediaController) -> Unit) {
        controller?.let { action(it); return }
        // Calls made before the connection completes share one pending future, so only one
        // controller is built. Each call still runs its own action when the future completes.
        val future = connecting ?: MediaController.Builder(
            appContext,
            SessionToken(appContext, ComponentName(appContext, RadioService::class.java)),
        ).buildAsync().also { connecting = it }
        future.addListener({
            val connected = runCatching { future.get() }.getOrNull()
            // get() throws on failure, and runCatching turns that into null. Clearing the future
            // lets the next call try to connect again.
            if (connected == null) {
                connecting = null
                _state.update { it.copy(isBuffering = false, hasFailed = true) }
                return@addListener
            }
            // Only the first completion stores the controller and attaches the listener, so the
            // listener is not added twice.
            if (controller == null) {
                controller = connected
                connected.addListener(listener)
            }
            action(connected)
        }, ContextCompat.getMainExecutor(appContext))
    }

    private fun mediaItemFor(station: RadioStation): MediaItem {
        // Example: tags "rock, ,pop,jazz,blues" give the subtitle "rock · pop · jazz". Empty tags
        // give no artist.
        val subtitle = station.tags.split(',')
            .map(String::trim)
            .filter(String::isNotEmpty)
            .take(3)
            .joinToString(" · ")
        val metadata = MediaMetadata.Builder()
            .setTitle(station.name)
            .setStation(station.name)
            .setArtist(subtitle.ifEmpty { null })
            .setArtworkUri(station.favicon.takeIf(String::isNotEmpty)?.let(Uri::parse))
            .setIsPlayable(true)
            .build()
        // URLs containing ".m3u8" get the HLS MIME type set explicitly. Other streams get no MIME
        // type here.
        return MediaItem.Builder()
            .setMediaId(station.id)
            .setUri(station.url)
            .setMediaMetadata(metadata)
            .apply { if (station.url.contains(".m3u8", ignoreCase = true)) setMimeType("application/x-mpegURL") }
            .build()
    }
}
