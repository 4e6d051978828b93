package com.telnelix.tv.playback

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The loudness of one short window of the sound played, from [startFrame] of its [segment]. */
data class SpeechWindow(val segment: Int, val startFrame: Long, val energy: Double)

/**
 * Listens to the sound on its way to the speakers and measures it in windows of 100 ms while [on].
 * Frames are counted from the start of each segment (a new one on every flush of the sink).
 */
class SpeechMeter : TeeAudioProcessor.AudioBufferSink {
    @Volatile var on = false
    @Volatile var sampleRate = 0
        private set
    @Volatile var framesWritten = 0L
        private set
    @Volatile var segment = 0
        private set
    private var channels = 0
    private var encoding = C.ENCODING_INVALID
    private var windowStart = 0L
    private var windowFrames = 0
    private var windowSum = 0.0
    private val windows = ArrayList<SpeechWindow>()

    @Synchronized
    override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
        sampleRate = sampleRateHz
        channels = channelCount
        this.encoding = encoding
        segment++
        framesWritten = 0
        windowStart = 0
        windowFrames = 0
        windowSum = 0.0
    }

    @Synchronized
    override fun handleBuffer(buffer: ByteBuffer) {
        // Only 16-bit PCM is measured; other encodings are counted in frames by their size.
        val bytesPerFrame = channels * (if (encoding == C.ENCODING_PCM_16BIT) 2 else 4)
        if (bytesPerFrame <= 0) return
        val data = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val frames = data.remaining() / bytesPerFrame
        val windowSize = sampleRate / 10
        for (f in 0 until frames) {
            if (on && encoding == C.ENCODING_PCM_16BIT && windowSize > 0) {
                var square = 0.0
                repeat(channels) {
                    val v = data.getShort().toDouble() / Short.MAX_VALUE
                    square += v * v
                }
                windowSum += square / channels
                if (++windowFrames == windowSize) {
                    windows += SpeechWindow(segment, windowStart, windowSum / windowFrames)
                    windowStart = framesWritten + 1
                    windowFrames = 0
                    windowSum = 0.0
                }
            } else {
                data.position(data.position() + bytesPerFrame)
                windowStart = framesWritten + 1
                windowFrames = 0
                windowSum = 0.0
            }
            framesWritten++
        }
    }

    /** The windows measured since the last call. */
    @Synchronized
    fun drain(): List<SpeechWindow> = windows.toList().also { windows.clear() }
}

/** The player's renderers, with the sound passing through [meter] on its way out. */
class SpeechRenderers(context: Context, private val meter: SpeechMeter) : DefaultRenderersFactory(context) {
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink = DefaultAudioSink.Builder(context)
        .setAudioProcessors(arrayOf<AudioProcessor>(TeeAudioProcessor(meter)))
        .setEnableFloatOutput(enableFloatOutput)
        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
        .build()
}
