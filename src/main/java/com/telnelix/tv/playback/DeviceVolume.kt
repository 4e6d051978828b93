package com.telnelix.tv.playback

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.telnelix.tv.domain.DeviceLevel

/**
 * The device's media volume (STREAM_MUSIC), read and set in steps.
 */
class DeviceVolume(private val context: Context) {
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** False on devices with a fixed volume, such as some TV boxes. */
    val isAdjustable: Boolean get() = !audio.isVolumeFixed

    fun read(): DeviceLevel = DeviceLevel(
        index = audio.getStreamVolume(AudioManager.STREAM_MUSIC),
        min = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) audio.getStreamMinVolume(AudioManager.STREAM_MUSIC) else 0,
        max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
        isMuted = audio.isStreamMute(AudioManager.STREAM_MUSIC),
    )

    fun setStep(step: Int) = audio.setStreamVolume(AudioManager.STREAM_MUSIC, step, 0)

    fun setMuted(muted: Boolean) = audio.adjustStreamVolume(
        AudioManager.STREAM_MUSIC, if (muted) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, 0,
    )

    /** Calls [listener] on the main thread whenever a system volume changes. */
    fun watch(listener: () -> Unit) {
        context.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI, true,
            object : ContentObserver(Handler(Looper.getMainLooper())) {
                override fun onChange(selfChange: Boolean) = listener()
            },
        )
    }
}
