/*
 * Synthesizes a sine tone of any frequency and length on each call, with no caching, and plays it
 * once through a static AudioTrack that releases itself at its final frame.
 */
package org.welvino.app.audio

import android.media.AudioManager
import android.media.AudioTrack
import kotlin.math.sin

/** Short sine tone with a brief fade in and fade out. */
object Tone {
    fun play(freq: Double, ms: Int = 350) {
        try {
            // Integer arithmetic: the default 350 ms gives 22050 * 350 / 1000 = 7717 samples.
            val len = RATE * ms / 1000
            val samples = ShortArray(len) { i ->
                val t = i / RATE.toDouble()
                // The envelope rises over the first 10 ms (220.5 samples) and falls over the last
                // 50 ms (1102.5 samples). With 350 ms, sample 100 is scaled by about 0.45, while
                // middle samples are scaled by 1.
                val env = (Math.min(1.0, i / (RATE * 0.01)) * Math.min(1.0, (len - i) / (RATE * 0.05)))
                val s = sin(TWO_PI * freq * t) * env
                (s * 0.35 * Short.MAX_VALUE).toInt().toShort()
            }
            val track = AudioTrack(attrs(), format(), samples.size * 2,
                AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE)
            track.write(samples, 0, samples.size)
            track.notificationMarkerPosition = samples.size - 1
            track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(t: AudioTrack?) { t?.release() }
                override fun onPeriodicNotification(t: AudioTrack?) {}
            })
            track.play()
        } catch (_: Exception) {}
    }
}
