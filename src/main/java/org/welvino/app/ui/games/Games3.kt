/*
 * Four small Compose games, each reporting a score and a summary sentence through its onDone
 * callback when it ends. Tower is a three-peg disk puzzle driven by a two-tap select-then-drop
 * handler. Rhythm plays 32 metronome beats from a coroutine and judges taps against the same
 * schedule. WaitForIt offers 1 star now or 3 after a countdown. Hidden scatters shapes on a 7×8
 * grid and asks the player to find five targets within 60 seconds.
 */
package org.welvino.app.ui.games

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.random.Random
import kotlinx.coroutines.delay
import org.welvino.app.audio.Bell
import org.welvino.app.audio.Tick
import org.welvino.app.ui.C
import org.welvino.app.ui.Pill
import org.welvino.app.ui.T

/**
 * Score is 100 for an optimal solve and falls in proportion to extra moves.
 */
@Composable
fun Tower(onDone: (Int, String) -> Unit) {
    val n = remember { mutableIntStateOf(0) }
    // Zero means no level has been chosen yet; chip index 0–2 maps to 3–5 disks, and the early
    // return shows only the chips until then.
    if (n.intValue == 0) { LevelChips("How many disks?", listOf("3","4","5")) { n.intValue = 3 + it }; return }
    // Each peg is a list from bottom to top holding disk sizes, so last() is the top disk; all
    // disks start on the left peg, largest first.
    val pegs = remember(n.intValue) { mutableStateOf(listOf((n.intValue downTo 1).toList(), emptyList<Int>(), emptyList<Int>())) }
    val sel = remember { mutableIntStateOf(-1) }
    val moves = remember { mutableIntStateOf(0) }
    val msg = remember { mutableStateOf("Tap a peg to pick up its top disk.") }
    // Minimum move count 2^n − 1: 7, 15 or 31 for 3, 4 or 5 disks.
    val best = (1 shl n.intValue) - 1
    val diskColors = listOf(C.Maroon, C.Saffron, GoGreen, Color(0xFF2563EB), Color(0xFF7B3FA0))
    // Two-tap move: the first tap on a non-empty peg selects it, tapping the same peg again
    // cancels, and tapping another peg tries to move the selected top disk there; every path that
    // ends a selection resets sel to -1.
    fun tap(p: Int) {
        if (sel.intValue == -1) {
            if (pegs.value[p].isNotEmpty()) { sel.intValue = p; msg.value = "Now tap where it goes." }
        } else {
            if (p == sel.intValue) { sel.intValue = -1; msg.value = "Put back." }
            else {
                val disk = pegs.value[sel.intValue].last()
                // Sizes are distinct, so <= means the target's top disk is smaller; a rejected
                // move clears the selection and is not counted.
                if (pegs.value[p].isNotEmpty() && pegs.value[p].last() <= disk) { msg.value = "A bigger disk can't go on a smaller one."; sel.intValue = -1 }
                else {
                    // Builds new lists instead of mutating, so assigning pegs.value triggers
                    // recomposition.
                    pegs.value = pegs.value.mapIndexed { i, peg -> when (i) { sel.intValue -> peg.dropLast(1); p -> peg + disk; else -> peg } }
                    moves.intValue++; msg.value = "Good move."; sel.intValue = -1
                    // Win when the right peg holds all n disks. Example: 3 disks solved in 10
                    // moves scores 7·100/10 = 70; integer division rounds down and minOf caps the
                    // score at 100.
                    if (pegs.value[2].size == n.intValue) onDone(minOf(100, best * 100 / moves.intValue), "Solved in ${moves.intValue} moves. The fewest possible is $best.")
                }
            }
        }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Status("${moves.intValue} moves", "Best possible: $best")
        Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            for (p in 0..2) {
                // The selected peg is tinted and the goal peg gets a maroon border.
                Box(Modifier.weight(1f).fillMaxSize().clip(RoundedCornerShape(18.dp)).background(if (sel.intValue == p) C.Rose else C.Card)
                    .border(1.dp, if (p == 2) C.Maroon else C.Line, RoundedCornerShape(18.dp))
                    .clickable(role = Role.Button) { tap(p) }) {
                    Canvas(Modifier.fillMaxSize()) {
                        val baseY = size.height * 0.9f
                        drawRect(C.Soft, Offset(size.width / 2 - 3.dp.toPx(), size.height * 0.25f), Size(6.dp.toPx(), baseY - size.height * 0.25f))
                        drawRect(C.Soft, Offset(size.width * 0.08f, baseY), Size(size.width * 0.84f, 6.dp.toPx()))
                        val h = size.height * 0.09f
                        // Index i is the stack position from the base; the selected peg's top disk
                        // is drawn 1.5 disk heights higher.
                        pegs.value[p].forEachIndexed { i, d ->
                            val w = size.width * (d * 0.6f / 5f + 0.3f)
                            val y = baseY - (i + 1) * h - if (sel.intValue == p && i == pegs.value[p].lastIndex) 1.5f * h else 0f
                            // Width fraction is 0.12·d + 0.3 of the peg box: size 1 gives 0.42 and
                            // size 5 gives 0.9. Colours repeat every five sizes.
                            drawRoundRect(diskColors[(d - 1) % diskColors.size], Offset(size.width / 2 - w / 2, y), Size(w, h * 0.9f), CornerRadius(h / 2))
                        }
                    }
                }
            }
        }
        T(msg.value, 16, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
        T("Goal: move all disks to the right peg.", 13, color = C.Soft, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
    }
}
/**
 * Score is the percentage of beats hit, rounded down, and the summary also gives the mean absolute
 * timing error of the hits.
 */
@Composable
fun Rhythm(onDone: (Int, String) -> Unit) {
    // Four tempo sections of eight beats each, 32 beats in all.
    val bpms = listOf(80, 100, 70, 120)
    val times = remember {
        // Times are offsets in ms from the first beat. At 80 bpm each gap is 750 ms, so the second
        // section starts at 8·750 = 6000 ms and then steps by 600 ms.
        val list = mutableListOf<Long>(); var t = 0L
        for (bpm in bpms) repeat(8) { list.add(t); t += 60_000L / bpm }
        list.toList()
    }
    val beat = remember { mutableIntStateOf(-1) }; val flash = remember { mutableFloatStateOf(0f) }
    val hits = remember { mutableStateListOf<Int>() }; val offsets = remember { mutableStateListOf<Long>() }
    val msg = remember { mutableStateOf("Listen for the beat") }
    // Absolute uptime of beat 0. It stays 0 until the effect starts, and taps are ignored while it
    // is 0.
    val beatTime = remember { mutableStateOf(0L) }
    LaunchedEffect(Unit) {
        // Gives a 1.5 s lead-in before the first beat.
        val t0 = SystemClock.uptimeMillis() + 1500
        beatTime.value = t0
        for (i in times.indices) {
            // Waits against the absolute schedule instead of chaining delays, so the 120 ms flash
            // and any lag don't push later beats back.
            val wait = t0 + times[i] - SystemClock.uptimeMillis(); if (wait > 0) delay(wait)
            beat.intValue = i; Tick.play(); flash.floatValue = 1f; delay(120); flash.floatValue = 0f
        }
        // Leaves 700 ms after the last beat for a late tap to count before scoring.
        delay(700)
        val score = hits.size * 100 / times.size
        val avg = if (offsets.isNotEmpty()) offsets.average().toInt() else 0
        onDone(score, "On the beat for ${hits.size} of ${times.size} beats. Average timing off by $avg ms.")
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Section index for the tempo label: beat / 8, clamped to 3, and 0 before the first beat.
        val sec = if (beat.intValue < 0) 0 else minOf(3, beat.intValue / 8)
        val bpm = bpms[sec]
        Status("Beat ${beat.intValue + 1} of ${times.size}", "$bpm per minute")
        Box(Modifier.size(120.dp).clip(CircleShape).background(if (flash.floatValue > 0) C.Maroon else C.Rose))
        T(msg.value, 18, FontWeight.Bold, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
        Box(Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(28.dp)).background(C.Chip)
            .clickable(role = Role.Button) {
                // judge distance to nearest beat
                val now = SystemClock.uptimeMillis()
                val t0 = beatTime.value
                if (t0 == 0L) return@clickable
                // Uses the same uptime clock as the scheduler, so t is directly comparable with
                // times.
                val t = now - t0
                val nearest = times.indices.minByOrNull { abs(times[it] - t) } ?: return@clickable
                val off = abs(times[nearest] - t)
                // The window is ±130 ms and each beat counts once. Example: a tap at t = 820 ms is
                // nearest beat 1 at 750 ms, off by 70, so it counts as Close!. A repeat tap for
                // that beat, or one off by more than 130, gets only the early/late message.
                if (off <= 130 && nearest !in hits) {
                    hits.add(nearest); offsets.add(off)
                    msg.value = if (off < 60) "Right on!" else "Close!"
                } else msg.value = if (t < times[nearest]) "A little early" else "A little late"
            }, contentAlignment = Alignment.Center) { T("TAP", 40, FontWeight.Bold, C.Maroon) }
    }
}
/**
 * Score is total stars: 1 per take-now, 3 per completed wait and 0 per give-up, so 0 to 24 over
 * eight rounds.
 */
@Composable
fun WaitForIt(onDone: (Int, String) -> Unit) {
    val targets = listOf(5, 6, 8, 10, 12, 14, 16, 18)
    val round = remember { mutableIntStateOf(0) }
    val stars = remember { mutableIntStateOf(0) }
    val waited = remember { mutableIntStateOf(0) }
    val waiting = remember { mutableStateOf(false) }; val progress = remember { mutableFloatStateOf(0f) }; val feedback = remember { mutableStateOf("") }
    // Restarts whenever waiting or round changes, which cancels any running countdown; the loop
    // also stops on its own once waiting turns false.
    LaunchedEffect(waiting.value, round.intValue) {
        if (!waiting.value) return@LaunchedEffect
        // Counts up in 50 ms steps, so progress runs from 0 to 1 over the target seconds. Elapsed
        // time comes from the delays, not from a clock.
        val total = targets[round.intValue] * 1000; var e = 0
        while (e < total && waiting.value) { delay(50); e += 50; progress.floatValue = e.toFloat() / total }
        if (waiting.value) {
            // Waiting stays true during the 900 ms pause, so the ring shows full until the round
            // advances or the game ends.
            stars.intValue += 3; waited.intValue++; feedback.value = "You waited. 3 stars!"; Bell.ring(); delay(900); waiting.value = false
            if (round.intValue + 1 >= targets.size) onDone(stars.intValue, "You chose to wait ${waited.intValue} of ${targets.size} times and earned ${stars.intValue} stars.")
            else round.intValue++
        }
    }
    // Shared end-of-round step for taking a star now and for giving up: it advances the round, or
    // after the eighth round reports the result.
    fun next() {
        if (round.intValue + 1 >= targets.size) onDone(stars.intValue, "You chose to wait ${waited.intValue} of ${targets.size} times and earned ${stars.intValue} stars.")
        else round.intValue++
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Status("Round ${round.intValue + 1} of ${targets.size}", "${stars.intValue} stars")
        Box(Modifier.size(220.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                val r = size.minDimension / 2 * 0.9f
                drawCircle(C.Chip, r, style = Stroke(16.dp.toPx()))
                if (waiting.value) drawArc(C.Maroon, -90f, progress.floatValue * 360f, false, Offset(center.x - r, center.y - r), Size(r * 2, r * 2), style = Stroke(16.dp.toPx()))
            }
            // Remaining seconds are rounded up: a 5 s target shows 5 at the start, and at half
            // progress 2.5 becomes 3.
            val s = if (waiting.value) ceil(targets[round.intValue] * (1 - progress.floatValue)).toInt() else targets[round.intValue]
            T(if (waiting.value) "$s" else "${s}s", 44, FontWeight.Bold, C.Maroon)
        }
        T(if (waiting.value) "Breathe. Let the urge pass..." else feedback.value.ifEmpty { "1 star now, or 3 stars if you wait ${targets[round.intValue]} seconds?" }, 17, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
        // Giving up earns nothing, and turning waiting off stops the countdown.
        if (waiting.value) Pill("I can't wait (0 stars)", { waiting.value = false; feedback.value = "That's okay. Next round."; next() }, Modifier.fillMaxWidth(), false)
        else {
            Pill("Take 1 star now", { stars.intValue += 1; feedback.value = "1 star."; next() }, Modifier.fillMaxWidth(), false)
            // Starting a wait clears the feedback and resets progress before the effect begins
            // counting.
            Pill("Wait for 3 stars", { feedback.value = ""; progress.floatValue = 0f; waiting.value = true }, Modifier.fillMaxWidth())
        }
    }
}
/**
 * Score is the number of targets found, 0 to 5, reported when all are found or the 60 s timer runs
 * out.
 */
@Composable
fun Hidden(onDone: (Int, String) -> Unit) {
    val scene = remember {
        // All 30 (first, second) pairs from 6 × 5 values. The first five after shuffling become
        // targets, and decoys are drawn only from the other 25, so no decoy matches a target,
        // though decoys may repeat among themselves.
        val cells = (0 until 6).flatMap { c -> (0 until 5).map { Pair(c, it) } }.shuffled()
        val targetCells = cells.take(5); val decoyCells = cells.drop(5)
        // The 56 slots are the cells of a 7-column, 8-row grid; slot idx sits at column idx % 7,
        // row idx / 7.
        val slots = (0 until 56).shuffled()
        slots.withIndex().mapNotNull { (i, idx) ->
            val cx = idx % 7; val cy = idx / 7
            // Jitter keeps each centre 0.2–0.8 of the way across its cell, so items stay inside
            // their own cell.
            val jx = 0.2f + Random.nextFloat() * 0.6f; val jy = 0.2f + Random.nextFloat() * 0.6f
            val x = (cx + jx) / 7f; val y = (cy + jy) / 8f
            // The first 5 shuffled slots hold targets, the next 41 hold decoys and the last 10
            // stay empty, giving 46 items with targets at scene indices 0–4.
            when (i) {
                in 0 until 5 -> Item(x, y, targetCells[i].first, targetCells[i].second, true)
                in 5 until 46 -> { val d = decoyCells.random(); Item(x, y, d.first, d.second, false) }
                else -> null
            }
        }
    }
    val found = remember { mutableStateListOf<Int>() }; val timeLeft = remember { mutableIntStateOf(60) }; val misses = remember { mutableIntStateOf(0) }
    // Ticks once per second, so the end is noticed up to a second after the fifth find; secs is
    // the number of whole seconds elapsed.
    LaunchedEffect(Unit) { while (timeLeft.intValue > 0 && found.size < 5) { delay(1000); timeLeft.intValue-- };
        val secs = 60 - timeLeft.intValue; onDone(found.size, "Found ${found.size} of 5 in $secs seconds. ${misses.intValue} wrong taps.") }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth()) {
            T("Find these:", 14, color = C.Soft, modifier = Modifier.weight(1f))
            T("0:%02d".format(timeLeft.intValue), 14, FontWeight.Bold, C.Maroon)
        }
        // targets row
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // i is the scene index, the same index stored in found, so each target's thumbnail is
            // tinted and crossed out once it is found.
            scene.withIndex().filter { it.value.target }.forEach { (i, item) ->
                Box(Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(12.dp)).background(if (i in found) C.Rose else C.Card).border(1.dp, C.Line, RoundedCornerShape(12.dp))) {
                    Canvas(Modifier.fillMaxSize()) {
                        shapeAt(item.kind, Palette[item.color], center, size.minDimension * 0.28f)
                        if (i in found) drawLine(GoGreen, Offset(size.width * 0.15f, size.height * 0.85f), Offset(size.width * 0.85f, size.height * 0.15f), 3.dp.toPx())
                    }
                }
            }
        }
        // The 7:8 aspect ratio matches the grid, so cells come out square.
        Box(Modifier.fillMaxWidth().aspectRatio(7f / 8f).clip(RoundedCornerShape(18.dp)).background(C.Card).border(1.dp, C.Line, RoundedCornerShape(18.dp))
            .pointerInput(Unit) {
                detectTapGestures { off ->
                    val gw = size.width / 7f
                    // Picks the item whose centre is nearest the tap, in pixels.
                    val hit = scene.indices.minByOrNull { i -> val item = scene[i]; hypot(item.x * size.width - off.x, item.y * size.height - off.y) }
                    // A hit needs that nearest item to be an unfound target within 0.63 of a cell
                    // width: on a 700 px board, cells are 100 px and the radius is 63 px. Any
                    // other tap counts as a miss, including one nearer a decoy or on a target
                    // already found.
                    if (hit != null && scene[hit].target && hit !in found && hypot(scene[hit].x * size.width - off.x, scene[hit].y * size.height - off.y) < gw * 0.45f * 1.4f) found.add(hit)
                    else { misses.intValue++ }
                }
            }) {
            Canvas(Modifier.fillMaxSize()) {
                // Shapes are drawn at 0.3 of a cell width, and found items get a ring 1.5 times
                // that size.
                val s = size.width / 7f * 0.3f
                scene.forEachIndexed { i, it ->
                    val c = Offset(it.x * size.width, it.y * size.height)
                    shapeAt(it.kind, Palette[it.color], c, s)
                    if (i in found) drawCircle(GoGreen, s * 1.5f, c, style = Stroke(3.dp.toPx()))
                }
            }
        }
    }
}
