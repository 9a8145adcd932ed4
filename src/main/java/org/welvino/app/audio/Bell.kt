/*
 * Builds a 2.2-second chime on the first ring and keeps it for later calls. Each ring plays it
 * through a new static AudioTrack, which is released once the last frame is reached.
 */
package org.welvino.app.audio

import android.media.AudioManager
import android.media.AudioTrack
import kotlin.math.exp
import kotlin.math.sin

/** Decaying three-partial chime. */
object Bell {
    private val samples: ShortArray by lazy {
        val dur = 2.2
        // At RATE 22050, 2.2 s gives 48510 samples.
        val len = (RATE * dur).toInt()
        ShortArray(len) { i ->
            val t = i / RATE.toDouble()
            // A 10 ms linear ramp from silence avoids a click at the start. The partials at 528,
            // 1056 and 1584 Hz are 1x, 2x and 3x the base frequency.
            val attack = if (t < 0.010) t / 0.010 else 1.0
            val decay = exp(-t * 2.2)
            val s = (sin(TWO_PI * 528 * t) * 0.55 +
                    sin(TWO_PI * 1056 * t) * 0.25 +
                    sin(TWO_PI * 1584 * t) * 0.12) * (decay * attack)
            (s * 0.35 * Short.MAX_VALUE).toInt().toShort()
        }
    }

    fun ring() {
        try {
            val track = AudioTrack(attrs(), format(), samples.size * 2,
                AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE)
            track.write(samples, 0, samples.size)
            // The track releases itself when this marker on the final frame is reached. Any
            // exception is swallowed, so a failed sound never reaches the caller.
            track.notificationMarkerPosition = samples.size - 1
            track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(t: AudioTrack?) { t?.release() }
                override fun onPeriodicNotification(t: AudioTrack?) {}
            })
            track.play()
        } catch (_: Exception) {}
    }
}
