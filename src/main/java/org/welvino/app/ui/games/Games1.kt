/*
 * Four short timed brain games and two small layout helpers, all built as Compose screens. Each
 * game keeps its round state in remembered Compose state. Timing runs in a LaunchedEffect
 * coroutine, except in Stroop, which moves forward on each tap. Click handlers only change state,
 * such as tapped, pressed or input, and the coroutine reads that state when it judges a trial. The
 * games hand a score and a summary sentence to the caller through onDone.
 */
package org.welvino.app.ui.games

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.welvino.app.audio.Tone
import org.welvino.app.ui.C
import org.welvino.app.ui.Choice
import org.welvino.app.ui.Pill
import org.welvino.app.ui.T
import kotlin.random.Random

/**
 * Both colors are shared by GoNoGo, Simon and Stroop, so green and red look the same in every
 * game.
 */
val GoGreen = Color(0xFF2F7D4F)
val StopRed = Color(0xFFB83227)

/**
 * The left text has weight(1f) and takes all spare width, which keeps the bold right text at its
 * natural width against the row's end.
 */
@Composable
fun Status(left: String, right: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        T(left, size = 14, color = C.Soft, modifier = Modifier.weight(1f))
        T(right, size = 14, weight = FontWeight.Bold, color = C.Maroon)
    }
}

// ---------- GO / NO-GO ----------
// A shape appears. Tap on GREEN, hold back on RED.
@Composable
fun GoNoGo(onDone: (Int, String) -> Unit) {
    val trials = 30
    var n by remember { mutableIntStateOf(0) }
    var go by remember { mutableStateOf(true) }
    var tapped by remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf("Get ready...") }
    var showing by remember { mutableStateOf(false) }
    var shownAt by remember { mutableLongStateOf(0L) }
    // rejects counts red shapes left alone and hits counts green taps, and together they give
    // accuracy: for example, 20 hits plus 7 rejects out of 30 gives 90.
    var rejects by remember { mutableIntStateOf(0) }
    var hits by remember { mutableIntStateOf(0) }
    var falseTaps by remember { mutableIntStateOf(0) }
    // Only green hits add a reaction time here, so taps on red never change the average.
    val rts = remember { mutableStateListOf<Long>() }

    // This loop owns all timing. The click handler only sets tapped and the counters, and the loop
    // judges each shape after its window closes.
    LaunchedEffect(Unit) {
        delay(1200)
        repeat(trials) { i ->
            n = i + 1
            // Roughly 70% of shapes are green.
            go = Random.nextFloat() < 0.7f
            // tapped is cleared before the shape appears, so a tap on the last shape cannot count
            // for this one.
            tapped = false; feedback = ""
            showing = true; shownAt = SystemClock.uptimeMillis()
            delay(850)                                  // it stays up for 0.85 seconds
            showing = false
            if (go && !tapped) feedback = "Too slow, that's okay"
            // A red shape that was never tapped counts as a correct hold. Green misses add
            // nothing.
            if (!go && !tapped) { rejects++; feedback = "Nice hold!" }
            // The gap is 450 to 899 ms, because nextLong(450) returns 0 to 449.
            delay(450 + Random.nextLong(450))           // brief gap before the next one
        }
        // Integer division truncates, so 26 correct out of 30 gives 86, not 86.7.
        val accuracy = ((hits + rejects) * 100) / trials
        // With no green hits the report shows 0 ms.
        val avg = if (rts.isEmpty()) 0 else rts.average().toInt()
        onDone(accuracy, "Accuracy $accuracy%. Average reaction $avg ms. $falseTaps taps on red.")
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Status("Shape $n of $trials", "$hits hits")
        Box(
            Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(24.dp)).background(C.Card)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null, role = Role.Button,
                ) {
                    // Only the first tap while a shape is up counts. Taps during the gap between
                    // shapes do nothing.
                    if (showing && !tapped) {
                        tapped = true
                        if (go) {
                            hits++; rts.add(SystemClock.uptimeMillis() - shownAt); feedback = "Nice!"
                        } else {
                            falseTaps++; feedback = "Oops, that was red. Breathe."
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // Green is drawn as a circle and red as an inset square, so the two differ in shape as
            // well as color.
            if (showing) {
                Canvas(Modifier.size(160.dp)) {
                    if (go) {
                        drawCircle(GoGreen)
                    } else {
                        drawRect(StopRed, topLeft = Offset(size.width * 0.1f, size.height * 0.1f),
                            size = Size(size.width * 0.8f, size.height * 0.8f))
                    }
                }
            }
        }
        T(
            feedback.ifEmpty { " " }, size = 18, weight = FontWeight.Bold,
            modifier = Modifier.fillMaxWidth(), align = TextAlign.Center,
        )
        T("Tap anywhere in the box for green. Do nothing for red.", size = 13,
            color = C.Soft, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
    }
}

// ---------- N-BACK ----------
// Letters are shown one at a time. Tap MATCH every time the letter is the same
// as the one from N steps ago.
@Composable
fun NBack(onDone: (Int, String) -> Unit) {
    val levels = listOf("1-back: same as the last letter",
        "2-back: same as two letters ago", "3-back: same as three letters ago")
    // Picking a chip sets level to its index plus one, which recomposes this function past the
    // chooser.
    var level by remember { mutableIntStateOf(0) }       // 0 is the chooser, then 1/2/3
    if (level == 0) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            T("Pick a level", size = 20, weight = FontWeight.Bold)
            levels.forEachIndexed { i, s ->
                Pill(s, { level = i + 1 }, modifier = Modifier.fillMaxWidth(), primary = i == 0)
            }
        }
        // This early return keeps the game state and effects below from being created until a
        // level is chosen.
        return
    }

    // 2-back gives 22 letters, and the first 2 cannot be judged, so 20 are scored.
    val total = level + 20
    val pool = "BCDHKLMQRT"
    // Build the sequence up front. About a third of the letters are forced matches.
    val letters = remember(level) {
        val list = mutableListOf<Char>()
        repeat(total) { i ->
            val match = i >= level && Random.nextFloat() < 0.33f
            // A forced match copies the letter from level steps back. Random letters can also
            // match by chance, one time in ten with this pool, so real matches run slightly above
            // a third.
            list.add(if (match) list[i - level] else pool[Random.nextInt(pool.length)])
        }
        list
    }
    // -1 means no letter has been shown yet. The box stays empty and the status reads "Letter 0".
    var i by remember { mutableIntStateOf(-1) }
    var visible by remember { mutableStateOf(false) }
    var pressed by remember { mutableStateOf(false) }
    var judged by remember { mutableIntStateOf(0) }
    var correct by remember { mutableIntStateOf(0) }
    var feedback by remember { mutableStateOf("") }

    LaunchedEffect(level) {
        delay(1000)
        repeat(total) { step ->
            i = step; pressed = false; visible = true
            delay(1600)
            visible = false
            // pressed is still accepted during this blank 600 ms before the step is judged.
            delay(600)
            // The first level letters have no earlier letter to compare with, so they are skipped.
            // The Match button also ignores presses for them.
            if (step >= level) {
                val target = letters[step] == letters[step - level]
                judged++
                if (pressed == target) correct++
                feedback = when {
                    target && pressed -> "Match, well spotted!"
                    target && !pressed -> "That one was a match."
                    !target && pressed -> "Not a match that time."
                    else -> ""
                }
            }
        }
        // For example, 17 correct out of 20 judged gives 85.
        val score = if (judged == 0) 0 else (correct * 100) / judged
        onDone(score, "Level $level-back. Accuracy $score%.")
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Status("Letter ${i + 1} of $total", "${level}-back")
        Box(
            Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(24.dp)).background(C.Card),
            contentAlignment = Alignment.Center,
        ) {
            if (visible && i >= 0) {
                T(letters[i].toString(), size = 120, weight = FontWeight.Bold, color = C.Maroon)
            }
        }
        T(
            feedback.ifEmpty { " " }, size = 16, modifier = Modifier.fillMaxWidth(),
            align = TextAlign.Center,
        )
        Pill(
            if (pressed) "Marked as match" else "Match",
            { if (i >= level) pressed = true }, modifier = Modifier.fillMaxWidth(), primary = !pressed,
            height = 72.dp,
        )
    }
}

// ---------- SIMON ----------
// Four colored pads. Watch the sequence, then repeat it by tapping the pads.
// Each round adds one more step.
@Composable
fun Simon(onDone: (Int, String) -> Unit) {
    // Pad ids 0 to 3 index both padColors and tones, so each pad keeps its own color and tone.
    val padColors = listOf(GoGreen, StopRed, Color(0xFF2563EB), C.Saffron)
    val tones = listOf(330.0, 392.0, 494.0, 587.0)
    val seq = remember { mutableStateListOf<Int>() }
    var lit by remember { mutableIntStateOf(-1) }
    var input by remember { mutableIntStateOf(0) }
    var listening by remember { mutableStateOf(false) }
    // Raising round restarts the first effect, which adds one step and plays the whole sequence
    // again.
    var round by remember { mutableIntStateOf(0) }
    var over by remember { mutableStateOf(false) }

    LaunchedEffect(round) {
        if (over) return@LaunchedEffect
        listening = false
        delay(700)
        // Steps are picked at random, so the same pad can come up twice in a row.
        seq.add(Random.nextInt(4))
        for (s in seq) {                              // show the whole sequence so far
            lit = s; Tone.play(tones[s], 380)
            delay(450); lit = -1; delay(180)
        }
        // input is the position in seq that the next tap must match, and it resets at the start of
        // each turn.
        input = 0; listening = true
    }

    LaunchedEffect(over) {
        if (over) {
            delay(900)
            // The longest sequence fully repeated is one shorter than the failed one, so failing
            // at length 5 reports 4.
            val steps = seq.size - 1
            onDone(steps, "You repeated $steps steps in a row.")
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Status(
            if (over) "Oops! Wrong pad." else if (listening) "Your turn" else "Watch...",
            "Length ${seq.size}",
        )
        for (row in 0 until 2) {
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                for (col in 0 until 2) {
                    // Pads are numbered 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right.
                    val id = row * 2 + col
                    Box(
                        Modifier.weight(1f).fillMaxSize().clip(RoundedCornerShape(28.dp))
                            .background(if (lit == id) padColors[id] else padColors[id].copy(alpha = 0.35f))
                            .clickable(enabled = listening && !over, role = Role.Button) {
                                Tone.play(tones[id], 250)
                                // Clicks are enabled only while listening. listening turns off as
                                // soon as input reaches seq.size, so seq[input] stays in range.
                                if (seq[input] == id) {
                                    input++
                                    if (input == seq.size) { listening = false; round++ }
                                } else { over = true; listening = false }
                            },
                    )
                }
            }
        }
    }
}

// ---------- STROOP ----------
// The word RED written in blue. Tap the color of the INK, not the word.
@Composable
fun Stroop(onDone: (Int, String) -> Unit) {
    val words = listOf("RED", "BLUE", "GREEN", "PURPLE")
    val colors = listOf(StopRed, Color(0xFF2563EB), GoGreen, Color(0xFF7B3FA0))
    val total = 25
    // n is the number of the word on screen, starting at 1, and it decides when the game ends.
    var n by remember { mutableIntStateOf(1) }
    var word by remember { mutableIntStateOf(0) }
    // The starting values are replaced by next() when the first effect runs.
    var ink by remember { mutableIntStateOf(1) }
    var right by remember { mutableIntStateOf(0) }
    var shownAt by remember { mutableLongStateOf(SystemClock.uptimeMillis()) }
    var rtSum by remember { mutableLongStateOf(0L) }
    var feedback by remember { mutableStateOf("") }

    fun next() {
        word = Random.nextInt(4)
        // 30% of words are seen in their own color (easy). the rest use a different color.
        ink = if (Random.nextFloat() < 0.3f) word else (word + 1 + Random.nextInt(3)) % 4
        shownAt = SystemClock.uptimeMillis()
    }

    fun answer(choice: Int) {
        // Both right and wrong answers add their time, so the reported average covers every word.
        rtSum += SystemClock.uptimeMillis() - shownAt
        if (choice == ink) { right++; feedback = "Yes!" }
        else feedback = "The ink was ${words[ink].lowercase()}"
        // Each right answer is worth 4 points out of 25. The average is rtSum divided by all 25
        // words.
        if (n >= total) {
            val score = (right * 100) / total
            onDone(score, "Accuracy $score%. Average ${rtSum / total} ms per word.")
        } else {
            n++; next()
        }
    }

    // The first word and its start time are chosen once, when the screen first appears.
    LaunchedEffect(Unit) { next() }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Status("Word $n of $total", "$right right")
        Box(
            Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(24.dp)).background(C.Card),
            contentAlignment = Alignment.Center,
        ) {
            // The text is the word and its color is the ink, which is the only thing the answer is
            // checked against.
            T(words[word], size = 56, weight = FontWeight.Bold, color = colors[ink])
        }
        T(
            feedback.ifEmpty { "Tap the INK color" }, size = 16, modifier = Modifier.fillMaxWidth(),
            align = TextAlign.Center,
        )
        for (row in 0 until 2) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                for (col in 0 until 2) {
                    // The buttons sit in a fixed order matching the colors list, and answer
                    // compares this index with ink.
                    val i = row * 2 + col
                    Box(
                        Modifier.weight(1f).heightIn(min = 64.dp).clip(RoundedCornerShape(18.dp))
                            .background(colors[i]).clickable(role = Role.Button) { answer(i) },
                        contentAlignment = Alignment.Center,
                    ) {
                        T(words[i].lowercase().replaceFirstChar { it.uppercase() },
                            size = 18, weight = FontWeight.Bold, color = Color.White)
                    }
                }
            }
        }
        Box(Modifier.height(4.dp))
    }
}

// Title above a row of options; onPick gets the index of the tapped option.
@Composable
fun LevelChips(label: String, options: List<String>, onPick: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        T(label, size = 20, weight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each option gets an equal share of the row width and is never drawn as selected.
            // onPick gets the option's index.
            options.forEachIndexed { i, s ->
                Choice(s, selected = false, onClick = { onPick(i) }, modifier = Modifier.weight(1f).aspectRatio(1.6f),
                    height = 56.dp)
            }
        }
        // An empty padded box adds a little space below the row.
        Box(Modifier.padding(4.dp))
    }
}
