/*
 * Compose screen for a timed focus session: a setup form collects a task, a length and a sound
 * choice, then an active view shows a countdown, drift check-ins and end-of-round options. One
 * coroutine keyed on sessionId runs the countdown, while the buttons only change shared state
 * flags (paused, checkIn, onBreak, finished, sessionId) that the loop reads once per second. Rain
 * playback and the keep-screen-on flag are switched on at start and released when the session
 * ends, on Finish, on Back or on disposal. Buddy draws the figure whose laptop screen and typing
 * dots show whether work is under way.
 */
package org.welvino.app.ui.tools

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.welvino.app.audio.Bell
import org.welvino.app.audio.Rain
import org.welvino.app.ui.C
import org.welvino.app.ui.Choice
import org.welvino.app.ui.Pill
import org.welvino.app.ui.T

/** Body-double focus session with a countdown and drift check-ins. */
@Composable
fun FocusRoom(onBack: () -> Unit) {
    // Setup
    var task by remember { mutableStateOf("") }
    // Only 15, 25 or 50 can be picked, and the value is read when each work round starts.
    var minutes by remember { mutableIntStateOf(25) }
    var softRain by remember { mutableStateOf(false) }

    // Session
    var active by remember { mutableStateOf(false) }
    var onBreak by remember { mutableStateOf(false) }
    // Set by the effect at each restart, e.g. 25 minutes gives 1500.
    var left by remember { mutableIntStateOf(0) } // seconds
    var paused by remember { mutableStateOf(false) } // user-controlled
    var drifts by remember { mutableIntStateOf(0) }
    var checkIn by remember { mutableStateOf(false) } // ticking stops while the buddy checks in
    // Set only by the tick loop when the time runs out, and it switches the buttons to the
    // end-of-round set.
    var finished by remember { mutableStateOf(false) }

    // Single engine. Each start, break or new round bumps sessionId, which
    // restarts the tick coroutine; pause and check-in only skip ticks.
    var sessionId by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val rain = remember { Rain() }
    val view = LocalView.current
    // Releases audio and the screen flag if the screen leaves composition while a session is still
    // running.
    DisposableEffect(Unit) { onDispose { rain.stop(); view.keepScreenOn = false } }

    // A change of key cancels the previous coroutine at its delay and starts a fresh one, so only
    // one countdown ever runs.
    LaunchedEffect(sessionId) {
        if (sessionId == 0) return@LaunchedEffect
        view.keepScreenOn = true // keep screen on during the session
        finished = false
        // Breaks are fixed at 5 minutes (300 s); work rounds use minutes, e.g. 50 gives 3000.
        left = (if (onBreak) 5 else minutes) * 60
        var elapsed = 0
        // A non-positive length ends at once with the bell, without entering the loop.
        if (left <= 0) { Bell.ring(); finished = true; view.keepScreenOn = false; return@LaunchedEffect }
        while (true) {
            delay(1000)
            // Paused or pending-check-in seconds are skipped entirely, so they count toward
            // neither the countdown nor elapsed.
            if (!paused && !checkIn) {
                left--; elapsed++
                if (!onBreak && elapsed >= 10 * 60 && left > 30) {
                    checkIn = true; Bell.ring(); elapsed = 0
                }
            }
            // Checked every second even while paused; the bell rings once, the loop exits and the
            // screen may sleep again.
            if (left <= 0) { Bell.ring(); finished = true; view.keepScreenOn = false; break }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ToolTop("Focus Room") { rain.stop(); onBack() }

        if (!active) {
            // ---------------- Setup ----------------
            T(
                "Work alongside a calm focus buddy. Say what you'll do, pick a time, and start.",
                size = 15,
                color = C.Soft,
            )

            InputBox(
                value = task,
                onChange = { task = it.take(60) },
                hint = "What will you work on?",
            )

            T("How long?", size = 14, weight = FontWeight.Bold, color = C.Soft)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(15, 25, 50).forEach { m ->
                    Choice(
                        label = "$m min",
                        selected = minutes == m,
                        onClick = { minutes = m },
                        modifier = Modifier.weight(1f),
                        48.dp,
                        12.dp,
                    )
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Choice("Quiet", !softRain, { softRain = false }, Modifier.weight(1f), 48.dp, 12.dp)
                Choice("Soft rain", softRain, { softRain = true }, Modifier.weight(1f), 48.dp, 12.dp)
            }

            T(
                "Every 10 minutes your buddy checks in, so drifting off never lasts long.",
                size = 13,
                color = C.Soft,
            )

            // All session flags are reset before sessionId is bumped, so the new effect starts
            // clean; rain starts only here, in the composable's scope.
            Pill(text = "Start focusing", onClick = {
                active = true
                onBreak = false
                drifts = 0
                paused = false
                checkIn = false
                if (softRain) rain.start(scope)
                sessionId++
            }, modifier = Modifier.fillMaxWidth(), height = 60.dp)
        } else {
            // ---------------- Active ----------------
            Buddy(working = !paused && !finished && !onBreak)

            T(
                text = if (onBreak) "Break time" else task.ifBlank { "Focus time" },
                size = 18,
                weight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth(),
                align = TextAlign.Center,
            )
            T(
                text = "%d:%02d".format(left / 60, left % 60),
                size = 56,
                weight = FontWeight.Bold,
                color = C.Maroon,
                modifier = Modifier.fillMaxWidth(),
                align = TextAlign.Center,
            )
            T(
                text = when {
                    // Finished is tested first, so end messages take priority over the break and
                    // pause texts; exactly one drift reads "time".
                    finished -> if (onBreak) "Break's over. Ready for another round?"
                        else "Done! You came back ${drifts} ${if (drifts == 1) "time" else "times"} after drifting. That's the skill."
                    onBreak -> "Stand up, stretch, drink water, look far away."
                    paused -> "Paused"
                    else -> "Your buddy is working too. Keep going."
                },
                size = 15,
                color = C.Soft,
                modifier = Modifier.fillMaxWidth(),
                align = TextAlign.Center,
            )

            // Drift check-in: ticking stops until it is answered.
            if (checkIn) {
                // Shown while checkIn is true. Either answer clears it, so counting resumes on the
                // next tick, and the drifted answer also adds to drifts.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White)
                        .border(2.dp, C.Maroon, RoundedCornerShape(20.dp))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    T("Check-in", 12, FontWeight.Bold, C.Maroon)
                    T(
                        "Still working on: ${task.ifBlank { "your task" }}?",
                        size = 18,
                        weight = FontWeight.Bold,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Pill("Yes", { checkIn = false }, Modifier.weight(1f))
                        Pill("I drifted, back now", {
                            drifts++
                            checkIn = false
                        }, Modifier.weight(1f), false)
                    }
                }
            }

            if (finished) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (!onBreak) {
                        // A break is offered only after a work round; onBreak is set before the
                        // bump, so the restarted effect counts 300 s.
                        Pill("5 min break", { onBreak = true; sessionId++ }, Modifier.weight(1f), false)
                    }
                    // Restarts a work round with the same minutes and resets drifts; any rain
                    // already playing keeps going.
                    Pill("Another round", { onBreak = false; drifts = 0; sessionId++ }, Modifier.weight(1f))
                }
                // Returns to setup. The finished loop has already cleared keepScreenOn, and the
                // next Start bumps sessionId to a new key.
                Pill("Finish", { rain.stop(); active = false }, Modifier.fillMaxWidth(), false)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (!onBreak) {
                        // Counts a drift without pausing the countdown.
                        Pill("I got distracted", {
                            drifts++
                        }, Modifier.weight(1f), false)
                    }
                    Pill(if (paused) "Resume" else "Pause", {
                        paused = !paused
                    }, Modifier.weight(1f), false)
                }
                // Zeroing sessionId cancels the running loop, because the effect does nothing for
                // 0, so the next Start runs with key 1.
                Pill("End session", { rain.stop(); view.keepScreenOn = false; active = false; sessionId = 0 }, Modifier.fillMaxWidth(), false)
            }
        }
    }
}

/** Illustration: a sitting body, desk, laptop, and a little typing motion. */
@Composable
private fun Buddy(working: Boolean) {
    // The transition runs even when Buddy is idle; its value is only used to draw the dots.
    val t = rememberInfiniteTransition(label = "buddy")
    // Goes linearly from 0 to 3 over 1.5 s, so toInt picks dot 0, 1 or 2 for about 0.5 s each.
    val dots by t.animateFloat(
        initialValue = 0f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Restart),
        label = "dots",
    )
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(170.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(C.Card),
    ) {
        // Almost every size is scaled from the height so the figure keeps its proportions at any
        // width; only the desk spans a share of the width.
        val w = size.width
        val h = size.height
        // Head
        drawCircle(C.Rose2, radius = h * 0.12f, center = Offset(w / 2, h * 0.30f))
        // Body
        drawRoundRect(
            C.Maroon,
            topLeft = Offset(w / 2 - h * 0.17f, h * 0.43f),
            size = Size(h * 0.34f, h * 0.32f),
            cornerRadius = CornerRadius(h * 0.08f),
        )
        // Desk
        drawRect(C.Soft, Offset(w * 0.2f, h * 0.75f), Size(w * 0.6f, h * 0.04f))
        // Laptop
        drawRoundRect(
            C.Ink,
            topLeft = Offset(w / 2 - h * 0.26f, h * 0.55f),
            size = Size(h * 0.52f, h * 0.20f),
            cornerRadius = CornerRadius(6f),
        )
        // Screen, lit while working
        drawRect(
            if (working) C.Glow else C.Line,
            topLeft = Offset(w / 2 - h * 0.22f, h * 0.58f),
            size = Size(h * 0.44f, h * 0.13f),
        )
        // Thinking dots while working
        if (working) {
            // Three dots sit above and right of the head, 0.08h apart, and the highlighted one
            // cycles with dots.
            repeat(3) { i ->
                val active = dots.toInt() == i
                drawCircle(
                    if (active) C.Maroon else C.Line,
                    radius = h * 0.025f,
                    center = Offset(w / 2 + h * 0.32f + i * h * 0.08f, h * 0.22f),
                )
            }
        }
    }
}
