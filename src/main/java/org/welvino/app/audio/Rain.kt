package org.welvino.app.audio

import android.media.AudioManager
import android.media.AudioTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random

/** Soft rain: random noise, smoothed, streamed until stop(). */
class Rain {
    private var track: AudioTrack? = null
    private var job: Job? = null

    fun start(scope: CoroutineScope) {
        // Already playing: one stream is enough.
        if (job != null) return
        try {
            // 100 ms of samples a write; the track holds four writes, so a late wake doesn't starve it.
            val chunk = RATE / 10
            val t = AudioTrack(attrs(), format(), chunk * 2 * 4,
                AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
            track = t
            t.play()
            job = scope.launch {
                // 16-bit samples in the platform's byte order, as the track reads them.
                val buf = ByteBuffer.allocateDirect(chunk * 2).order(ByteOrder.nativeOrder())
                var level = 0.0
                try {
                    while (true) {
                        buf.clear()
                        repeat(chunk) {
                            // A one-pole low-pass over white noise takes off the hiss and leaves a
                            // soft patter.
                            level += (Random.nextDouble(-1.0, 1.0) - level) * 0.12
                            buf.putShort((level * 0.8 * Short.MAX_VALUE).toInt().toShort())
                        }
                        buf.flip()
                        // Non-blocking, so the loop never holds the scope's thread; samples that
                        // don't fit are dropped, which noise doesn't show.
                        t.write(buf, buf.remaining(), AudioTrack.WRITE_NON_BLOCKING)
                        delay(100)
                    }
                } catch (_: Exception) {}
            }
        } catch (_: Exception) { stop() }
    }

    fun stop() {
        job?.cancel(); job = null
        try { track?.release() } catch (_: Exception) {}
        track = null
    }
}
