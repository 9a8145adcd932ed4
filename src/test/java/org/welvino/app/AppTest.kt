/*
 * Launches MainActivity under Robolectric to check the home screen's entries and back navigation
 * from a tool screen and from home.
 */
package org.welvino.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.welvino.app.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Starts MainActivity before each test and gives access to its Compose tree and its
     * ActivityScenario.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun homeShowsToolsAndNewGames() {
        // Prints the whole semantics tree to the test output, which helps when reading a failure.
        println(rule.onRoot().printToString(Int.MAX_VALUE))
        rule.onNodeWithText("Focus Kit").assertIsDisplayed()
        listOf("Step Breaker", "Focus Room", "Money Guard").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithText("Go / No-Go").assertIsDisplayed()
        // Exactly 12 nodes must show the text New.
        assertEquals(12, rule.onAllNodesWithText("New").fetchSemanticsNodes().size)
    }

    @Test fun toolOpensAndBackReturnsHomeThenLeaves() {
        rule.onNodeWithText("Money Guard").performClick()
        rule.onNodeWithText("Daily 9 AM reminder").assertIsDisplayed()
        // The first back press leaves Money Guard for home. The second, from home, must finish the
        // activity.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Daily tools").assertIsDisplayed()
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
    }
}
