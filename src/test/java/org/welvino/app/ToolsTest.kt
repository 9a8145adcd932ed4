/*
 * Compose tests for the Step Breaker and Focus Room screens. Timers are driven with `rule.advance`
 * on the test clock, so minutes pass without real waiting. They check the screen text, what Store
 * keeps for tasks, whether rain audio writes to AudioTrack, and the view's keep-screen-on flag.
 */
package org.welvino.app

import android.view.ViewGroup
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import org.welvino.app.data.Store
import org.welvino.app.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Choosing the Do laundry template creates a five-step task. Its ticked step must still show
     * after leaving with Back and opening the tool again.
     */
    @Test fun stepBreakerKeepsATemplateTaskWithItsTickedStep() {
        rule.tap("Step Breaker")
        rule.tap("Do laundry")
        // Matching on text and toggleable together clicks the step's checkbox row and not some
        // other node with the same words.
        rule.onNode(hasText("Gather dirty clothes") and isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("1 of 5 steps done").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.tap("Step Breaker")
        rule.onNodeWithText("1 of 5 steps done").assertExists()
        val task = Store(rule.activity).tasks().single()
        assertEquals("Do laundry", task.title)
        assertEquals(listOf(true, false, false, false, false), task.steps.map { it.done })
    }

    @Test fun stepBreakerAddsNoBlankTaskAndTimesFiveMinutes() {
        rule.tap("Step Breaker")
        // Whitespace alone must not create a task, as the Store check on the next lines confirms.
        rule.onNodeWithText("What do you need to do?").performTextInput("   ")
        rule.tap("Add task")
        assertTrue(Store(rule.activity).tasks().isEmpty())
        // The field still holds the three spaces, so it is found by that text.
        rule.onNodeWithText("   ").performTextInput("Tidy the desk")
        rule.tap("Add task")
        rule.onNodeWithText("Add a tiny step").performTextInput("Clear the cups")
        rule.tap("Add step")
        rule.tap("Start 5-minute timer")
        rule.onNodeWithText("5:00").assertExists()
        // 300,000 ms is five minutes, so the timer reaches 0:00 and the start button comes back.
        rule.advance(300_000)
        rule.onNodeWithText("0:00").assertExists()
        rule.onNodeWithText("Start 5-minute timer").assertExists()
    }

    @Test fun focusRoomRoundPausesChecksInAndCountsDrifts() {
        var rainWrites = 0
        // Counts every write Robolectric's AudioTrack shadow receives, which shows whether the
        // rain sound is playing.
        ShadowAudioTrack.addAudioDataListener { _, _, _ -> rainWrites++ }
        rule.tap("Focus Room")
        rule.tap("15 min")
        rule.tap("Soft rain")
        rule.tap("Start focusing")
        rule.onNodeWithText("15:00").assertExists()
        rule.advance(1_000)
        rule.tap("Pause")
        // Five paused seconds must not count: the display stays at 14:59, one second after
        // starting.
        rule.advance(5_000)
        rule.onNodeWithText("14:59").assertExists()
        rule.tap("Resume")
        rule.tap("I got distracted")
        // 1 s plus 599 s makes 600 s of focus, ten of the fifteen minutes, so the check-in appears
        // with 5:00 left.
        rule.advance(599_000)
        rule.onNodeWithText("Check-in").assertExists()
        rule.onNodeWithText("5:00").assertExists()
        rule.tap("I drifted, back now")
        rule.advance(300_000)
        rule.onNodeWithText("Done! You came back 2 times after drifting. That's the skill.").assertExists()
        rule.tap("5 min break")
        rule.onNodeWithText("5:00").assertExists()
        rule.advance(300_000)
        rule.onNodeWithText("Break's over. Ready for another round?").assertExists()
        assertTrue(rainWrites > 0)
        rule.tap("Finish")
        val writes = rainWrites
        // After Finish, a second of clock time must bring no further audio writes, meaning the
        // rain has stopped.
        rule.advance(1_000)
        assertEquals(writes, rainWrites)
        rule.tap("Start focusing")
        // The first child of the content view's first child is the view whose keepScreenOn flag is
        // checked while a session runs.
        val composeView = (rule.activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
        rule.advance(1_000)
        assertTrue(composeView.keepScreenOn)
        rule.tap("End session")
        assertFalse(composeView.keepScreenOn)
        rule.onNodeWithText("Start focusing").assertExists()
    }
}
