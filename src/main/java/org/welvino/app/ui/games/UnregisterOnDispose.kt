/*
 * Wraps sensor unregistration as a DisposableEffectResult, so a Compose effect drops the listener
 * when it leaves composition.
 */
package org.welvino.app.ui.games

import android.hardware.SensorEventListener
import android.hardware.SensorManager

import androidx.compose.runtime.DisposableEffectResult

fun unregisterOnDispose(sensorManager: SensorManager, listener: SensorEventListener): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            // Removes this listener from every sensor it is registered for.
            sensorManager.unregisterListener(listener)
        }
    }
