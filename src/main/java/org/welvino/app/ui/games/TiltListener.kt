package org.welvino.app.ui.games

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

import androidx.compose.runtime.MutableFloatState

// Feeds the accelerometer tilt into the ball's x/y acceleration states; x is inverted.
fun tiltListener(ax: MutableFloatState, ay: MutableFloatState): SensorEventListener =
    object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            // Only x is negated; y passes through unchanged. Each event overwrites the previous
            // value, so only the latest reading counts.
            ax.floatValue = -e.values[0]
            ay.floatValue = e.values[1]
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }
