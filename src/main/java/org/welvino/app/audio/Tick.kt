/*
 * Builds a 60 ms, 880 Hz decaying click once. Each play plays it in a new static AudioTrack that
 * is released when its last frame is reached.
 */
package org.welvino.app.audio

import android.media.AudioManager
import android.media.AudioTrack
import kotlin.math.exp
import kotlin.math.sin

/** Short, quickly decaying tick. */
object Tick {
    private val samples: ShortArray by lazy {
        // 22050 * 0.06 gives 1323 samples.
        val len = (RATE * 0.06).toInt()
        ShortArray(len) { i ->
            val t = i / RATE.toDouble()
            // With exp(-90t), the amplitude has dropped below 0.5% by the last sample near 0.06 s.
            val decay = exp(-t * 90.0)
            val s = sin(TWO_PI * 880 * t) * decay
            (s * 0.40 * Short.MAX_VALUE).toInt().toShort()
        }
    }

    fun play() {
        try {
            val track = AudioTrack(attrs(), format(), samples.size * 2,
                AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE)
            track.write(samples, 0, samples.size)
            // The track is released in the marker callback. Exceptions from construction, write or
            // play are dropped.
            track.notificationMarkerPosition = samples.size - 1
            track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(t: AudioTrack?) { t?.release() }
                override fun onPeriodicNotification(t: AudioTrack?) {}
            })
            track.play()
        } catch (_: Exception) {}
    }
}
