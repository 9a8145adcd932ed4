/*
 * Robolectric Compose tests drive MainActivity's Money Guard screen by tapping visible labels and
 * filling its text fields, then check both the rendered text and what Store has saved. Each test
 * opens the screen with tap, and `type` writes values into the editable fields in screen order.
 * Store is built fresh from the activity on every `store()` call, so each read shows what the
 * screen has saved so far.
 */
package org.welvino.app

import android.Manifest
import android.app.AlarmManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.welvino.app.data.Store
import org.welvino.app.data.Wish
import org.welvino.app.ui.MainActivity
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MoneyGuardTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun store() = Store(rule.activity)
    /**
     * Fills the i-th node that accepts text, counted in screen order, so the values must follow
     * the field order: name, amount, day for a bill, and name, price for a wish. Fields past the
     * last value keep their text.
     */
    private fun type(vararg values: String) = values.forEachIndexed { i, v -> rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(v) }
    /**
     * A smaller top means higher on screen, which lets the test compare list order; onNodeWithText
     * fails if the text matches more than one node.
     */
    private fun top(text: String) = rule.onNodeWithText(text).getUnclippedBoundsInRoot().top

    @Test fun billsAreOrderedByDueDayMarkedPaidAndKept() {
        rule.tap("Money Guard")
        // Six attempts, but the test expects only three to be stored: the blank name and the Gym
        // rows with day 0 and day 45 must be rejected.
        for ((name, day) in listOf("Rent" to "${dayIn(5)}", "Phone" to "${dayIn(0)}", "" to "${dayIn(0)}",
            "Gym" to "0", "Gym" to "45", "Water" to "${dayIn(1)}")) {
            type(name, "30", day)
            rule.tap("Add bill")
        }
        assertEquals(listOf("Rent", "Phone", "Water"), store().bills().map { it.name })
        rule.onNodeWithText("$30 · due today").assertExists()
        rule.onNodeWithText("$30 · due tomorrow").assertExists()
        rule.onNodeWithText("$30 · due in 5 days (day ${dayIn(5)})").assertExists()
        assertTrue(top("Phone") < top("Water") && top("Water") < top("Rent"))
        // The first Paid button belongs to Phone, the top row, and the next assert expects a paid
        // bill to drop below unpaid ones.
        rule.onAllNodesWithText("Paid")[0].performScrollTo().performClick()
        rule.onNodeWithText("$30 · paid this month").assertExists()
        assertTrue(top("Rent") < top("Phone"))
        rule.onAllNodesWithText("Remove")[0].performScrollTo().performClick() // Water, now first
        // Recreating the activity checks that the removal survives a rebuilt screen.
        rule.activityRule.scenario.recreate()
        rule.tap("Money Guard")
        assertFalse(rule.has("Water"))
        // After Undo the test expects Phone to be due today again, with two stored bills that are
        // both unpaid, so the step undone here is the paid mark and Water stays removed.
        rule.onNodeWithText("Undo").performScrollTo().performClick()
        rule.onNodeWithText("$30 · due today").assertExists()
        assertEquals(listOf(0, 0), store().bills().map { it.paidMonth })
    }

    @Test fun wishesWaitADayAndWhatIsNotBoughtIsSaved() {
        // 25 hours in milliseconds (3,600,000 per hour), which is past the 24-hour wait, so both
        // seeded wishes are ready for a decision.
        val dayAgo = System.currentTimeMillis() - 25 * 3_600_000L
        store().saveWishes(listOf(Wish(1, "Lamp", "40", dayAgo), Wish(2, "Chair", "70", dayAgo)))
        rule.tap("Money Guard")
        rule.tap("Wait 24 hours")
        // A blank name with price 10 must not start a wait; the later asserts only see Shoes.
        type("", "10")
        rule.tap("Start 24-hour wait")
        type("Shoes", "59.50")
        rule.tap("Start 24-hour wait")
        rule.onNodeWithText("Wait 24h 0m more. You can still let it go now.").assertExists()
        // Letting Shoes go adds $59.50 to savings. Skipping Lamp then adds 40 for $99.50, and
        // buying Chair adds nothing.
        rule.tap("Let it go (save $59.50)")
        rule.onNodeWithText("$59.50").assertExists()
        rule.onAllNodesWithText("No, skip it")[0].performScrollTo().performClick() // Lamp
        rule.tap("Yes, I'll buy it") // Chair
        rule.onNodeWithText("$99.50").assertExists()
        assertTrue(store().wishes().isEmpty())
        assertEquals(99.5, store().saved, 0.001)
    }

    @Test fun reminderSwitchSetsTheDailyAlarmAndCancelsIt() {
        // Notification permission is granted first, so the switch can turn on and schedule the
        // alarm.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val alarms = shadowOf(rule.activity.getSystemService(AlarmManager::class.java))
        rule.tap("Money Guard")
        rule.tap("Daily 9 AM reminder")
        assertTrue(store().remindersOn)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType())
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs())
        val at = Calendar.getInstance().apply { timeInMillis = alarm.getTriggerAtMs() }
        assertEquals(listOf(9, 0), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
        // The first trigger must lie ahead of now and within one day, meaning the next 9:00 rather
        // than a past one.
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() in 1..AlarmManager.INTERVAL_DAY)
        rule.tap("Daily 9 AM reminder")
        assertFalse(store().remindersOn)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
