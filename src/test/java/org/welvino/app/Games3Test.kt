/*
 * Plays five more games through MainActivity under Robolectric. These tests drive taps by node
 * index, text or screen position, and move time with the Compose clock alone or together with
 * Robolectric's SystemClock. They check scores, refused moves, best-score records and taps that
 * land near a beat. The tests use only what the screen shows, such as status lines and summaries,
 * to decide their next step and what to expect.
 */
package org.welvino.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import org.welvino.app.ui.MainActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Games3Test {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Each pair of numbers is one move, from one peg to another; peg n is clickable node n + 1.
     */
    private fun tower(vararg moves: Int) = moves.forEach { rule.clickable(it + 1).performClick() }

    @Test fun shellShowsBestLinesAndRecordsTheBest() {
        rule.openGame("Tower puzzle")
        rule.onNodeWithText("3").performClick()
        // 9 moves: one disk out and back, then the 7-move solution.
        tower(0, 1, 1, 0, 0, 2, 0, 1, 2, 1, 0, 2, 1, 0, 1, 2, 0, 2)
        // 77 agrees with 7 * 100 / 9 in integer division for the 9 moves.
        rule.onNodeWithText("77 pts").assertExists()
        // A first play has no earlier best, so neither best message may show.
        assertFalse(rule.has("New best!") || rule.has("Your best is", substring = true))
        rule.onNodeWithText("Play again").performClick()
        rule.onNodeWithText("3").performClick()
        tower(0, 2, 0, 1, 2, 1, 0, 2, 1, 0, 1, 2, 0, 2)
        rule.onNodeWithText("100 pts").assertExists()
        // The 7-move replay beats 77 and becomes the new best. The best then shows on the home
        // screen and again on the game's start screen.
        rule.onNodeWithText("New best!").assertExists()
        rule.onNodeWithText("Back to Focus Kit").performClick()
        rule.onNodeWithText("Best: 100 pts").assertExists()
        rule.tap("Tower puzzle")
        rule.onNodeWithText("Your best: 100 pts").assertExists()
    }

    @Test fun towerRefusesABigDiskOnASmallOne() {
        rule.openGame("Tower puzzle")
        rule.onNodeWithText("3").performClick()
        // The second move would put the middle disk on the smallest one, so it is refused and the
        // count stays at 1.
        tower(0, 2, 0, 2)
        rule.onNodeWithText("A bigger disk can't go on a smaller one.").assertExists()
        rule.onNodeWithText("1 moves").assertExists()
        // 6 more moves after the 1 counted make the 7-move solution.
        tower(0, 1, 2, 1, 0, 2, 1, 0, 1, 2, 0, 2)
        rule.onNodeWithText("100 pts").assertExists()
        rule.onNodeWithText("Solved in 7 moves. The fewest possible is 7.").assertExists()
    }

    @Test fun rhythmCountsTapsNearABeatOnce() {
        rule.openGame("Rhythm tap")
        // The game times beats by SystemClock, which Robolectric moves only when told: both clocks
        // move together here, in 10 ms steps.
        rule.mainClock.autoAdvance = false
        // Advances both clocks in 10 ms steps; step(200) makes 20 such steps.
        fun step(ms: Int) = repeat(ms / 10) { ShadowSystemClock.advanceBy(Duration.ofMillis(10)); rule.advance(10) }
        for (beat in 1..8) {
            while (!rule.has("Beat $beat of 32")) step(10)
            rule.click("TAP")
        }
        // A second tap on beat 8 must not count again.
        rule.click("TAP") // beat 8 again: it counts once
        while (!rule.has("Beat 9 of 32")) step(10)
        // A tap 200 ms after beat 9 appears is expected to read as late.
        step(200)
        rule.click("TAP") // too late for beat 9
        rule.onNodeWithText("A little late").assertExists()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        rule.advance(10_000)
        // The 8 beats hit out of 32 give 25%.
        rule.onNodeWithText("25%").assertExists()
        rule.onNodeWithText("On the beat for 8 of 32 beats.", substring = true).assertExists()
    }

    @Test fun waitForItGivesThreeStarsForAWaitAndNoneForGivingUp() {
        rule.openGame("Wait for it")
        // Round 1 waits it out for 3 stars. Round 2 gives up for 0 stars. The last 6 rounds take 1
        // star each, which makes 9 stars, with a wait chosen 1 of 8 times.
        rule.click("Wait for 3 stars")
        rule.advance(6_000)
        rule.onNodeWithText("Round 2 of 8").assertExists()
        rule.click("Wait for 3 stars")
        rule.advance(1_000)
        rule.click("I can't wait (0 stars)")
        repeat(6) { rule.click("Take 1 star now") }
        rule.onNodeWithText("9 stars").assertExists()
        rule.onNodeWithText("You chose to wait 1 of 8 times and earned 9 stars.").assertExists()
    }

    @Test fun hiddenObjectsFindsTheTargetsAndCountsOtherTaps() {
        rule.openGame("Hidden objects")
        // The picture: below the status line and the 48 dp row of targets, full width, 7 x 8 cells.
        val label = rule.onNodeWithText("Find these:").getUnclippedBoundsInRoot()
        val width = rule.onRoot().getUnclippedBoundsInRoot().right - label.left * 2
        val top = label.bottom + 68.dp
        val cell = width / 7
        // Every item sits in its own cell, so a tap on each cell's middle finds each target once.
        rule.onRoot().performTouchInput {
            for (row in 0 until 8) for (col in 0 until 7) {
                // Taps the middle of each of the 56 cells. The 5 targets found and 51 wrong taps
                // together account for all 56.
                click(Offset((label.left + cell * (col + 0.5f)).toPx(), (top + cell * (row + 0.5f)).toPx()))
            }
        }
        // Advances one second before reading the summary.
        rule.advance(1_000)
        rule.onNodeWithText("5 found").assertExists()
        rule.onNodeWithText(" seconds. 51 wrong taps.", substring = true).assertExists()
    }
}
