/*
 * Picks the default vibrator through VibratorManager on API 31 and later, or the older vibrator
 * service otherwise, and fires short one-shot pulses.
 */
package org.welvino.app.audio

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

class Haptics(context: Context) {
    private val vib: Vibrator? = if (Build.VERSION.SDK_INT >= 31) {
        (context.getSystemService("vibrator_manager") as? VibratorManager)?.defaultVibrator
    } else {
        context.getSystemService("vibrator") as? Vibrator
    }

    fun tap(strong: Boolean = false) {
        // With no service or no vibrator hardware, tap does nothing. strong doubles the pulse from
        // 35 to 70 ms.
        val v = vib ?: return
        if (!v.hasVibrator()) return
        v.vibrate(VibrationEffect.createOneShot(if (strong) 70L else 35L, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
