/*
 * Plays four games through MainActivity under Robolectric and checks each end screen against
 * numbers the test works out from what it saw. Each test opens a game, waits for each round's
 * status text, answers in a fixed way and keeps its own count. Score checks use integer division,
 * so the expected percentages round down.
 */
package org.welvino.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.welvino.app.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class Games1Test {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Always taps the first clickable node. A Nice! after the tap counts as a green hit, and any
     * other round as a tap on red. For example, 22 greens give 2200 / 30 = 73%, with 8 taps on
     * red.
     */
    @Test fun goNoGoScoresHitsAndCountsTapsOnRed() {
        rule.openGame("Go / No-Go")
        var greens = 0
        for (n in 1..30) {
            rule.waitText("Shape $n of 30")
            rule.clickable(1).performClick()
            if (rule.has("Nice!")) greens++
        }
        rule.waitText("Play again")
        val score = greens * 100 / 30
        rule.onNodeWithText("$score%").assertExists()
        rule.onNodeWithText(" ms. ${30 - greens} taps on red.", substring = true).assertExists()
    }

    @Test fun nBackWithNoTapsMissesEveryMatch() {
        rule.openGame("N-Back")
        rule.onNodeWithText("1-back: same as the last letter").performClick()
        val letters = (1..21).map {
            rule.waitText("Letter $it of 21")
            // Reads each round's letter by finding the node whose text is one of the ten letters.
            rule.textOf(textIn("BCDHKLMQRT".map { c -> "$c" }))
        }
        rule.waitText("Play again")
        // With no taps, the 20 rounds that can match count as right only when they don't match.
        // For example, 6 repeats among letters 2 to 21 give 14 * 100 / 20 = 70%.
        val score = (1..20).count { letters[it] != letters[it - 1] } * 100 / 20
        rule.onNodeWithText("Level 1-back. Accuracy $score%.").assertExists()
    }

    @Test fun simonEndsOnTheFirstWrongPad() {
        rule.openGame("Simon")
        var length: Int
        do {
            // Waits up to 30 seconds, which gives the game time to play the sequence first.
            rule.waitText("Your turn", 30_000)
            length = rule.textOf(textStarting("Length ")).removePrefix("Length ").toInt()
            // Always pad 0: right until the sequence holds another pad.
            repeat(length) { if (rule.has("Your turn")) rule.clickable(1).performClick() }
        } while (!rule.has("Oops! Wrong pad."))
        rule.waitText("Play again")
        // The round that fails is one step longer than the last sequence repeated correctly.
        rule.onNodeWithText("${length - 1} steps").assertExists()
        rule.onNodeWithText("You repeated ${length - 1} steps in a row.").assertExists()
    }

    @Test fun stroopCountsTheInkNotTheWord() {
        rule.openGame("Stroop colors")
        // Listed in the same order as words, so an index into inks names the matching word.
        val inks = listOf(Color(0xFFB83227), Color(0xFF2563EB), Color(0xFF2F7D4F), Color(0xFF7B3FA0))
        val words = listOf("RED", "BLUE", "GREEN", "PURPLE")
        repeat(25) { n ->
            val layouts = mutableListOf<TextLayoutResult>()
            // The ink colour is not in the semantics text, so it is read from the word's text
            // layout.
            rule.onNode(textIn(words)).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
            val ink = inks.indexOf(layouts[0].layoutInput.style.color)
            // The first five answers name the wrong colour on purpose.
            val answer = if (n < 5) (ink + 1) % 4 else ink
            rule.onNodeWithText(words[answer].lowercase().replaceFirstChar { it.uppercase() }).performClick()
        }
        // 5 wrong answers out of 25 leave 20 * 100 / 25 = 80%.
        rule.onNodeWithText("80%").assertExists()
        rule.onNodeWithText("Accuracy 80%. Average ", substring = true).assertExists()
    }
}
