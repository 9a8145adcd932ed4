package org.welvino.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.util.Calendar

/** Test helpers for driving MainActivity. */

fun AndroidComposeTestRule<*, *>.advance(ms: Long) = mainClock.advanceTimeBy(ms, ignoreFrameDuration = true)

fun AndroidComposeTestRule<*, *>.has(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** Moves the test clock on in 50 ms steps until [text] shows. */
fun AndroidComposeTestRule<*, *>.waitText(text: String, maxMs: Long = 5_000) {
    var waited = 0L
    while (!has(text)) {
        check(waited < maxMs) { "\"$text\" did not show within $maxMs ms" }
        advance(50); waited += 50
    }
}

/** Clicks the node with [text] inside a scrolling screen. */
fun AndroidComposeTestRule<*, *>.tap(text: String) = onNodeWithText(text).performScrollTo().performClick()

fun AndroidComposeTestRule<*, *>.click(text: String) = onNodeWithText(text).performClick()

/** The clickable nodes in screen order; [0] is the back button on game and tool screens. */
fun AndroidComposeTestRule<*, *>.clickable(i: Int): SemanticsNodeInteraction = onAllNodes(hasClickAction())[i]

fun AndroidComposeTestRule<*, *>.textOf(matcher: SemanticsMatcher): String =
    onNode(matcher).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

fun textStarting(prefix: String) = SemanticsMatcher("text starting $prefix") {
    it.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text?.startsWith(prefix) == true
}

fun textIn(options: Collection<String>) = SemanticsMatcher("text in $options") {
    it.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text in options
}

/** The day of the month [days] from today. */
fun dayIn(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }.get(Calendar.DAY_OF_MONTH)

fun AndroidComposeTestRule<*, *>.openGame(title: String) {
    tap(title)
    tap("Start")
}
