/*
 * Shared output settings for Bell, Tick and Tone: 22050 Hz mono 16-bit PCM with media usage.
 */
package org.welvino.app.audio

import android.media.AudioAttributes
import android.media.AudioFormat

internal const val RATE = 22050
internal const val TWO_PI = 2.0 * Math.PI

internal fun attrs(): AudioAttributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_MEDIA)
    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()

/**
 * A mono 16-bit frame takes two bytes, which is why callers size buffers as samples.size * 2.
 */
internal fun format(): AudioFormat = AudioFormat.Builder()
    .setSampleRate(RATE)
    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
