/*
 * Four short Compose mini-games that each report a score and a summary sentence through onDone: a
 * spot-the-difference race, a ball-balancing task with distracting pop-ups, a memory pairs board
 * and a card-sorting task whose hidden rule changes. Every game piece is drawn by the shared
 * shapeAt helper, which takes integer kind and color indexes into Palette. Each game keeps its
 * state in remembered Compose state. LaunchedEffect coroutines tick timers, rebuild boards or
 * settle turns, while taps and gestures change the same state.
 */
package org.welvino.app.ui.games

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import org.welvino.app.ui.C
import org.welvino.app.ui.T

/**
 * Indexed by the games' color numbers; the Pairs face formula only produces indexes 0 to 4.
 */
val Palette = listOf(
    StopRed, Color(0xFF2563EB), GoGreen,
    C.Saffron, Color(0xFF7B3FA0), C.Ink,
)

/**
 * Draws one piece centered on c and sized by r. Kind 0 is a circle of radius r and 1 a square of
 * side 1.7r. Kind 2 is an upward triangle whose base sits 0.85r below center, 3 a diamond reaching
 * r each way, and 4 a plus sign of two bars 0.6r thick. Any other kind is a ring of radius 0.8r
 * stroked 0.35r wide.
 */
fun DrawScope.shapeAt(kind: Int, color: Color, c: Offset, r: Float) {
    when (kind) {
        0 -> drawCircle(color, r, c)
        1 -> drawRect(color, Offset(c.x - r * 0.85f, c.y - r * 0.85f), Size(r * 1.7f, r * 1.7f))
        2 -> drawPath(Path().apply {
            moveTo(c.x, c.y - r); lineTo(c.x + r, c.y + r * 0.85f); lineTo(c.x - r, c.y + r * 0.85f); close()
        }, color)
        3 -> drawPath(Path().apply {
            moveTo(c.x, c.y - r); lineTo(c.x + r, c.y); lineTo(c.x, c.y + r); lineTo(c.x - r, c.y); close()
        }, color)
        4 -> {
            drawRect(color, Offset(c.x - r * 0.3f, c.y - r), Size(r * 0.6f, r * 2f))
            drawRect(color, Offset(c.x - r, c.y - r * 0.3f), Size(r * 2f, r * 0.6f))
        }
        else -> drawCircle(color, r * 0.8f, c, style = Stroke(r * 0.35f))
    }
}

/**
 * Runs a 60-second race over successive boards, each a random 5x5 grid shown twice with a few
 * cells changed in the right copy. Finding every change bumps board, which rebuilds both grids,
 * while total and misses carry over until time runs out.
 */
@Composable
fun SpotDiff(onDone: (Int, String) -> Unit) {
    val size = 5
    // Key of the first LaunchedEffect, so each increment generates a fresh board.
    var board by remember { mutableIntStateOf(0) }
    val left = remember { mutableStateListOf<Cell>() }
    val right = remember { mutableStateListOf<Cell>() }
    // Grid indexes where left and right differ; found is the subset already tapped.
    val diffs = remember { mutableStateListOf<Int>() }
    val found = remember { mutableStateListOf<Int>() }
    // Correct taps summed across all boards; this is the score passed to onDone.
    var total by remember { mutableIntStateOf(0) }
    var timeLeft by remember { mutableIntStateOf(60) }
    var misses by remember { mutableIntStateOf(0) }

    LaunchedEffect(board) {
        // The lists are reused across boards, so they are emptied before 25 new random cells are
        // drawn.
        left.clear(); right.clear(); diffs.clear(); found.clear()
        repeat(size * size) { left += Cell(Random.nextInt(4), Random.nextInt(5)) }
        // The right grid starts as an exact copy, and only the chosen indexes are altered below.
        right += left
        // The difference count grows with the board: 3 on the first, 4 on the second, and capped
        // at 5 from the third on.
        val count = 3 + min(board, 2)
        (0 until size * size).shuffled().take(count).forEach { idx ->
            val c = left[idx]
            // Every change is visible. Adding 1 to 4 modulo 5 to the color, or 1 to 3 modulo 4 to
            // the kind, never returns the old value; e.g. color 3 shifted by 1+3 gives 7 % 5 = 2.
            right[idx] = if (Random.nextBoolean()) c.copy(color = (c.color + 1 + Random.nextInt(4)) % 5)
                         else c.copy(kind = (c.kind + 1 + Random.nextInt(3)) % 4)
            // Indexes come from a shuffled range, so diffs holds no duplicates and its size equals
            // count.
            diffs += idx
        }
    }
    // Keyed on Unit, so one countdown spans all boards instead of restarting when board changes.
    LaunchedEffect(Unit) {
        while (timeLeft > 0) { delay(1000); timeLeft -= 1 }
        onDone(total, "You found $total differences in 60 seconds. $misses wrong taps.")
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth()) {
            T("Board ${board + 1} · ${found.size} of ${diffs.size} found", 14, color = C.Soft, modifier = Modifier.weight(1f))
            T("0:%02d".format(timeLeft), 14, weight = FontWeight.Bold, color = C.Maroon)
        }
        T("Original", 13, color = C.Soft)
        // The original grid gets no marks and a null handler, so its cells are not clickable.
        Grid(left, size, emptyList(), null)
        T("Tap the changes here", 13, color = C.Maroon, weight = FontWeight.Bold)
        // A new difference is recorded and scored, and the board finishes once found matches diffs
        // in size. A tap on an already found cell is ignored; any other tap counts as a miss.
        Grid(right, size, found) { idx ->
            if (idx in diffs && idx !in found) {
                found += idx; total += 1
                if (found.size == diffs.size) board += 1
            } else if (idx !in found) misses += 1
        }
    }
}

/**
 * Lays out side x side cells at 82% width. Indexes past the list draw nothing, marked indexes get
 * a ring, and cells are clickable only when onTap is given.
 */
@Composable
private fun Grid(cells: List<Cell>, side: Int, marked: List<Int>, onTap: ((Int) -> Unit)?) {
    Column(
        Modifier.fillMaxWidth(0.82f).clip(RoundedCornerShape(16.dp)).background(C.Card)
            .border(1.dp, C.Line, RoundedCornerShape(16.dp)).padding(6.dp),
    ) {
        for (row in 0 until side) Row {
            for (col in 0 until side) {
                // Row-major, e.g. row 2, column 3 with side 5 gives 13.
                val idx = row * side + col
                val cell = cells.getOrNull(idx)
                Box(
                    Modifier.weight(1f).aspectRatio(1f)
                        .then(if (onTap != null) Modifier.clickable(role = Role.Button) { onTap(idx) } else Modifier),
                ) {
                    Canvas(Modifier.fillMaxSize()) {
                        // The shape radius is 30% of the cell's shorter side and the mark ring
                        // 46%, so the ring encloses the shape.
                        if (cell != null) shapeAt(cell.kind, Palette[cell.color], center, size.minDimension * 0.30f)
                        if (idx in marked) drawCircle(C.Maroon, size.minDimension * 0.46f, center, style = Stroke(3.dp.toPx()))
                    }
                }
            }
        }
    }
}

/**
 * Runs a 45-second balance task at a nominal 30 ticks per second. The ball lives in coordinates
 * from -1 to 1 per axis and is moved by accelerometer tilt, drag nudges and random drift. The
 * score is the percentage of ticks its center spends within 0.30 of the middle.
 */
@Composable
fun FocusBall(onDone: (Int, String) -> Unit) {
    val ctx = LocalContext.current
    val seconds = 45
    val ballX = remember { mutableFloatStateOf(0f) }
    val ballY = remember { mutableFloatStateOf(0f) }
    val vx = remember { mutableFloatStateOf(0f) }
    val vy = remember { mutableFloatStateOf(0f) }
    val ax = remember { mutableFloatStateOf(0f) }
    val ay = remember { mutableFloatStateOf(0f) }
    val inside = remember { mutableIntStateOf(0) }
    val ticks = remember { mutableIntStateOf(0) }
    val popup = remember { mutableStateOf<String?>(null) }
    val popupAt = remember { mutableStateOf(Offset(0.3f, 0.3f)) }
    // Checked once to pick the hint text; the effect below looks the sensor up again to register
    // for it.
    val hasAccel = remember { (ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager).getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null }

    DisposableEffect(Unit) {
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Device tilt feeds the ball's acceleration.
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Readings are only stored here; the tick loop scales them into velocity.
                ax.floatValue = -event.values[0]
                ay.floatValue = event.values[1]
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        val acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Without an accelerometer no listener is registered, so ax and ay stay 0 and only drag
        // and drift move the ball.
        if (acc != null) sm.registerListener(listener, acc, SensorManager.SENSOR_DELAY_GAME)
        onDispose { sm.unregisterListener(listener) }
    }
    LaunchedEffect(Unit) {
        val messages = listOf("New message?", "Ding!", "Look over here!", "Sale ends now!", "Did you hear that?", "Snack time?")
        // Random push on the ball, renewed every 60 ticks.
        var drift = Offset.Zero
        // 1350 ticks, each waiting at least 33 ms, so the run lasts roughly 45 seconds.
        while (ticks.intValue < seconds * 30) {
            delay(33)
            ticks.intValue += 1
            // Every 60 ticks the drift is redrawn, up to ±0.00075 per axis per tick.
            if (ticks.intValue % 60 == 0) drift = Offset(Random.nextFloat() - 0.5f, Random.nextFloat() - 0.5f) * 0.0015f
            // A pop-up shows from tick 40 to 100 of each 150-tick cycle, at fractions 0.1–0.6
            // across and 0.1–0.7 down.
            if (ticks.intValue % 150 == 40) { popup.value = messages.random(); popupAt.value = Offset(0.1f + Random.nextFloat() * 0.5f, 0.1f + Random.nextFloat() * 0.6f) }
            if (ticks.intValue % 150 == 100) popup.value = null
            // Velocity adds scaled tilt and drift, then is damped by 0.94 each tick. Constant
            // input a settles near 0.94a/0.06; e.g. tilt 2 gives a = 0.0018 and a top speed of
            // about 0.028 per tick.
            vx.floatValue = (vx.floatValue + ax.floatValue * 0.0009f + drift.x) * 0.94f
            vy.floatValue = (vy.floatValue + ay.floatValue * 0.0009f + drift.y) * 0.94f
            // Clamping stops the ball at the edges; its velocity is not reset but decays through
            // damping.
            ballX.floatValue = (ballX.floatValue + vx.floatValue).coerceIn(-1f, 1f)
            ballY.floatValue = (ballY.floatValue + vy.floatValue).coerceIn(-1f, 1f)
            val d = hypot(ballX.floatValue.toDouble(), ballY.floatValue.toDouble()).toFloat()
            // Same 0.30 test the canvas uses to color the ball green.
            if (d < 0.30f) inside.intValue += 1
        }
        // Integer percentage of 1350 ticks, e.g. 675 inside ticks gives 50.
        val pct = inside.intValue * 100 / (seconds * 30)
        onDone(pct, "The ball stayed in the ring $pct% of the time.")
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth()) {
            T(if (hasAccel) "Tilt gently" else "Drag to nudge", 14, color = C.Soft, modifier = Modifier.weight(1f))
            // Remaining seconds derived from ticks; max keeps the display at 0 after the loop
            // ends.
            T("0:%02d".format(max(0, seconds - ticks.intValue / 30)), 14, weight = FontWeight.Bold, color = C.Maroon)
        }
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(24.dp)).background(C.Card)
                .pointerInput(Unit) { detectDragGestures { change, drag ->
                    change.consume()
                    // A drag across the full box width adds 0.6 to velocity, which the tick loop
                    // then damps along with any tilt input.
                    vx.floatValue += drag.x / size.width * 0.6f
                    vy.floatValue += drag.y / size.height * 0.6f
                } },
        ) {
            Canvas(Modifier.fillMaxSize()) {
                val half = size.minDimension / 2
                // The ring is drawn at 0.345 of the half-size. Ball offsets are scaled by 0.9, so
                // the 0.30 scoring radius falls at 0.27 of the half-size, inside the ring.
                drawCircle(C.Rose, half * 0.30f * 1.15f, center)
                drawCircle(C.Maroon, half * 0.30f * 1.15f, center, style = Stroke(3.dp.toPx()))
                // Maps -1..1 to 90% of the half-size so the ball stays within the box.
                val pos = Offset(center.x + ballX.floatValue * half * 0.9f, center.y + ballY.floatValue * half * 0.9f)
                val inZone = hypot(ballX.floatValue.toDouble(), ballY.floatValue.toDouble()).toFloat() < 0.30f
                drawCircle(if (inZone) GoGreen else C.Saffron, half * 0.09f, pos)
            }
            popup.value?.let { msg ->
                Box(
                    Modifier.padding(start = (popupAt.value.x * 200).dp, top = (popupAt.value.y * 260).dp)
                        .clip(RoundedCornerShape(12.dp)).background(Color(0xFF2563EB)).padding(horizontal = 12.dp, vertical = 8.dp),
                ) { T(msg, 14, weight = FontWeight.Bold, color = Color.White) }
            }
        }
        T("Ignore the pop-ups and keep the ball green.", 14, color = C.Soft, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
    }
}

/**
 * Memory game on a 4x4 board of 8 value pairs. Up to two face-up indexes sit in open, and an
 * effect keyed on its size settles each pair. The score loses 5 points per move beyond the minimum
 * of 8, but never drops below 10.
 */
@Composable
fun Pairs(onDone: (Int, String) -> Unit) {
    // Remembered once, so the layout stays fixed while this game is composed.
    val deck = remember { (0..7).flatMap { listOf(it, it) }.shuffled() }
    val open = remember { mutableStateListOf<Int>() }
    val matched = remember { mutableStateListOf<Int>() }
    var moves by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }

    // Relaunches whenever open.size changes; only size 2 acts, so clearing open back to 0 just
    // returns.
    LaunchedEffect(open.size) {
        if (open.size != 2) return@LaunchedEffect
        // busy disables every card during the pause so no third card can be turned.
        busy = true; moves += 1
        // A match stays visible 250 ms and a mismatch 800 ms before open is cleared.
        if (deck[open[0]] == deck[open[1]]) { matched.addAll(open); delay(250) }
        else delay(800)
        open.clear(); busy = false
        if (matched.size == deck.size) {
            // e.g. 8 moves gives 100, 12 gives 80, and 26 or more gives 10.
            val score = max(10, 100 - (moves - 8) * 5)
            onDone(score, "All 8 pairs in $moves moves.")
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // matched holds two indexes per pair.
        Status("${matched.size / 2} of 8 pairs", "$moves moves")
        for (row in 0 until 4) Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            for (col in 0 until 4) {
                val idx = row * 4 + col
                val turned = idx in open || idx in matched
                Box(
                    Modifier.weight(1f).aspectRatio(0.8f).clip(RoundedCornerShape(14.dp))
                        .background(if (turned) C.Card else C.Maroon)
                        .border(1.dp, C.Line, RoundedCornerShape(14.dp))
                        .clickable(enabled = !busy && !turned, role = Role.Button) { if (open.size < 2) open += idx },
                ) {
                    if (turned) Canvas(Modifier.fillMaxSize()) {
                        val v = deck[idx]
                        // Gives each value a distinct look: kind v % 6 and color (2v + v/6) % 5.
                        // For example, 6 yields kind 0 and color 13 % 5 = 3, unlike 0's color 0.
                        // Likewise 7 yields kind 1 and color 0, unlike 1's color 2.
                        shapeAt(v % 6, Palette[(v * 2 + v / 6) % 5], center, size.minDimension * 0.28f)
                        if (idx in matched) drawCircle(GoGreen, size.minDimension * 0.45f, center, style = Stroke(2.dp.toPx()))
                    }
                }
            }
        }
    }
}

/**
 * Card-sorting task of 30 cards, each with color, shape and count traits of 0 or 1. A hidden rule
 * picks the deciding trait, and the player says whether the card goes with sample A or B. Five
 * correct answers in a row move the rule to another trait.
 */
@Composable
fun RuleSwitch(onDone: (Int, String) -> Unit) {
    val cards = listOf(
        StopRed, Color(0xFF2563EB),
    )
    val total = 30
    // 0 selects color, 1 shape, 2 count.
    var rule by remember { mutableIntStateOf(Random.nextInt(3)) }
    var streak by remember { mutableIntStateOf(0) }
    var changes by remember { mutableIntStateOf(0) }
    var n by remember { mutableIntStateOf(1) }
    var right by remember { mutableIntStateOf(0) }
    // Replaced by a random card once the effect below runs.
    val current = remember { mutableStateOf(Triple(0, 1, 0)) }
    var feedback by remember { mutableStateOf("") }

    fun newCard() { current.value = Triple(Random.nextInt(2), Random.nextInt(2), Random.nextInt(2)) }
    LaunchedEffect(Unit) { newCard() }

    fun answer(yes: Boolean) {
        val (color, shape, count) = current.value
        val trait = when (rule) { 0 -> color; 1 -> shape; else -> count }
        // A is correct when the ruling trait is 0 and B when it is 1; e.g. under rule 1 a card
        // with shape 1 makes B right.
        val correct = (trait == 0) == yes
        if (correct) { right += 1; streak += 1; feedback = "Right!" } else { streak = 0; feedback = "Not this time. Try another rule." }
        // Adding 1 or 2 modulo 3 always lands on a different rule, e.g. rule 2 becomes 0 or 1.
        if (streak >= 5) { rule = (rule + 1 + Random.nextInt(2)) % 3; streak = 0; changes += 1 }
        // Integer accuracy, e.g. 24 right of 30 gives 80.
        if (n >= total) onDone(right * 100 / total, "Accuracy ${right * 100 / total}%. The rule changed $changes times.")
        else { n += 1; newCard() }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Status("Card $n of $total", "$right right")
        Box(
            Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(24.dp)).background(C.Card),
            contentAlignment = Alignment.Center,
        ) {
            val (colorIdx, shape, count) = current.value
            // The count trait 0 or 1 is drawn as one or two shapes.
            CardFace(cards[colorIdx], shape, count + 1, scale = 1.3f)
        }
        T(feedback.ifEmpty { "Is it A or B?" }, 17, weight = FontWeight.Bold, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            for (choice in listOf(true, false)) {
                Column(
                    Modifier.weight(1f).heightIn(min = 140.dp).clip(RoundedCornerShape(20.dp)).background(C.Chip)
                        .clickable(role = Role.Button) { answer(choice) }.padding(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    T(if (choice) "A" else "B", 18, weight = FontWeight.Bold, color = C.Maroon)
                    // Sample A has every trait at 0: first color, circle, one shape. Sample B has
                    // every trait at 1. Any card therefore matches exactly one sample on the
                    // ruling trait.
                    CardFace(if (choice) cards[0] else cards[1], if (choice) 0 else 1, if (choice) 1 else 2, scale = 0.8f)
                }
            }
        }
    }
}

/**
 * Draws count shapes in a row, one centered or two at 30% and 70% of the width. The radius is 18%
 * of the shorter side times scale.
 */
@Composable
private fun CardFace(color: Color, shape: Int, count: Int, scale: Float) {
    Canvas(Modifier.fillMaxWidth(0.6f).aspectRatio(1.4f)) {
        val r = size.minDimension * 0.18f * scale
        val xs = if (count == 1) listOf(0.5f) else listOf(0.3f, 0.7f)
        xs.forEach { shapeAt(shape, color, Offset(size.width * it, size.height / 2), r) }
    }
}
