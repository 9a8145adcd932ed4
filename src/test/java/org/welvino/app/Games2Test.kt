/*
 * Plays five games through MainActivity under Robolectric and checks their summaries against the
 * test's own counts. The games are driven by taps, by Robolectric's shadow sensor events and by
 * advancing the Compose clock past time limits. Each test keeps its own tally of finds, moves or
 * right answers and compares it with the result text.
 */
package org.welvino.app

import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.welvino.app.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class Games2Test {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun spotTheDifferenceCountsChangesAndMissesOverBoards() {
        rule.openGame("Spot the difference")
        var found = 0
        var misses = 0
        // Every cell of the right board once: all changes of board 1 are among them.
        for (cell in 1..25) {
            val before = rule.textOf(textStarting("Board "))
            rule.clickable(cell).performClick()
            if (rule.textOf(textStarting("Board ")) != before) found++ else misses++
        }
        assertFalse(rule.has("Board 1 · ", substring = true)) // the next board came up
        // 61 seconds runs past the 60-second limit, so the summary appears.
        rule.advance(61_000)
        rule.onNodeWithText("$found found").assertExists()
        rule.onNodeWithText("You found $found differences in 60 seconds. $misses wrong taps.").assertExists()
    }

    @Test fun focusBallCountsTicksInTheRingAndStopsListening() {
        // The shadow SensorManager lets the test add an accelerometer and push events to every
        // registered listener.
        val sensors = shadowOf(rule.activity.getSystemService(SensorManager::class.java))
        val accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()
        sensors.addSensor(accelerometer)
        rule.openGame("Focus Ball")
        rule.onNodeWithText("Tilt gently").assertExists()
        // A steady tilt to the right: the ball leaves the ring after 14 ticks and stays at the edge.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(-4f, 0f, 0f)).build())
        rule.advance(46_000)
        rule.onNodeWithText("1%").assertExists()
        rule.onNodeWithText("The ball stayed in the ring 1% of the time.").assertExists()
        // By the end, the game must have unregistered its sensor listener.
        assertTrue(sensors.listeners.isEmpty())
    }

    @Test fun pairsSolvedWithoutLookingScoreByMoves() {
        rule.openGame("Memory pairs")
        val matched = mutableSetOf<Int>()
        var moves = 0
        // Tries each unmatched card i against the later cards j in turn. A pair count one higher
        // than before, or the end screen, marks i and j as matched.
        for (i in 0 until 16) {
            if (i in matched) continue
            for (j in i + 1 until 16) {
                if (j in matched) continue
                rule.clickable(i + 1).performClick()
                rule.clickable(j + 1).performClick()
                moves++
                rule.advance(900)
                if (rule.has("${matched.size / 2 + 1} of 8 pairs") || rule.has("Play again")) { matched += listOf(i, j); break }
            }
        }
        // The expected score is 100 minus 5 for each move past 8, with a floor of 10. For example,
        // 14 moves give 100 - 30 = 70.
        rule.onNodeWithText("${maxOf(10, 100 - (moves - 8) * 5)} pts").assertExists()
        rule.onNodeWithText("All 8 pairs in $moves moves.").assertExists()
    }

    @Test fun ruleSwitchChangesTheRuleAfterFiveRightInARow() {
        rule.openGame("Rule switch")
        var right = 0
        var streak = 0
        var changes = 0
        repeat(29) {
            rule.clickable(1).performClick() // always A
            // Five right in a row is counted as one rule change, and the streak starts again.
            if (rule.has("Right!")) { right++; if (++streak == 5) { changes++; streak = 0 } } else streak = 0
        }
        // The 30th answer ends the game before its feedback shows: either way must add up.
        rule.clickable(1).performClick()
        val ifWrong = "Accuracy ${right * 100 / 30}%. The rule changed $changes times."
        // If the last answer is right after a streak of 4, it makes a fifth in a row and adds one
        // more change.
        val ifRight = "Accuracy ${(right + 1) * 100 / 30}%. The rule changed ${if (streak == 4) changes + 1 else changes} times."
        assertTrue(rule.has(ifWrong) || rule.has(ifRight))
    }
}
