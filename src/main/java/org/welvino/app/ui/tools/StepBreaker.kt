/*
 * Runs the step-breaker screen, which has two views: a task list with forms to add tasks, and one
 * open task with its next undone step, a countdown and a checklist. Tasks are read from the store
 * once into state, and every later edit goes through save, which replaces the whole list. openId
 * picks the view. It holds a task id rather than a task, so a removed task or a null id shows the
 * list again. The countdown is a LaunchedEffect keyed on timerId. Setting that counter to 0
 * cancels the countdown, and any new value starts it over.
 */
package org.welvino.app.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.welvino.app.audio.Bell
import org.welvino.app.audio.Haptics
import org.welvino.app.data.Step
import org.welvino.app.data.Store
import org.welvino.app.data.Task
import org.welvino.app.data.Templates
import org.welvino.app.ui.C
import org.welvino.app.ui.Choice
import org.welvino.app.ui.Pill
import org.welvino.app.ui.T

/** Breaks a big task into a checklist of tiny steps, with a 5-minute timer for the next one. */
@Composable
fun StepBreaker(store: Store, onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so that one Haptics object lives across recompositions.
    val haptics = remember { Haptics(context) }
    // store.tasks() is read only on first composition; after that this state holds the list.
    var tasks by remember { mutableStateOf(store.tasks()) }
    // null shows the task list, and an id opens that task.
    var openId by remember { mutableStateOf<Long?>(null) }
    // The typed-in title for a new task, cleared once the task is added.
    var title by remember { mutableStateOf("") }
    var stepText by remember { mutableStateOf("") }
    // Each start bumps timerId, which restarts the countdown; 0 means no timer.
    var timerId by remember { mutableIntStateOf(0) }
    // When a countdown reaches 0, this stays at 0 while timerId stays nonzero.
    var left by remember { mutableIntStateOf(0) } // seconds

    // Every change is saved at once, so the list on screen matches what is stored.
    fun save(list: List<Task>) { tasks = list; store.saveTasks(list) }
    // Setting openId to the new id opens the task as soon as it is added.
    fun add(task: Task) { save(tasks + task); openId = task.id }

    // A new key cancels the previous run and starts this block again. With key 0 the block returns
    // at once, so the Stop, All tasks and Remove buttons end a countdown.
    LaunchedEffect(timerId) {
        if (timerId == 0) return@LaunchedEffect
        left = 5 * 60
        // Cancellation arrives during delay, so Bell.ring() runs only after the full 300 seconds
        // have counted down.
        while (left > 0) { delay(1000); left-- }
        Bell.ring()
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ToolTop("Step Breaker", onBack)
        // Found again on each composition, so a removed or unknown id falls back to the list view.
        val task = tasks.firstOrNull { it.id == openId }
        if (task == null) {
            T("Turn a big task into tiny steps. Then do just the next one.", 15, color = C.Soft)
            tasks.forEach { t ->
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(C.Card)
                        .border(1.dp, C.Line, RoundedCornerShape(16.dp))
                        .clickable(role = Role.Button) { openId = t.id }.padding(14.dp),
                ) {
                    T(t.title, 16, FontWeight.Bold)
                    // For example, a task with 2 of its 5 steps ticked reads 2 of 5 steps done.
                    T("${t.steps.count { it.done }} of ${t.steps.size} steps done", 13, color = C.Soft)
                }
            }
            T("New task", 14, FontWeight.Bold, C.Soft)
            // Typing is cut to 40 characters as it arrives.
            InputBox(title, "What do you need to do?", onChange = { title = it.take(40) })
            Pill("Add task", {
                // Blank titles do nothing. The title is trimmed, the new task starts with no
                // steps, and the button is drawn as primary only while there is text.
                if (title.isNotBlank()) { add(Task(System.currentTimeMillis(), title.trim(), emptyList())); title = "" }
            }, Modifier.fillMaxWidth(), primary = title.isNotBlank())
            T("Or start from a template", 14, FontWeight.Bold, C.Soft)
            // Templates is a linkedMapOf, so the options keep its insertion order. A tap adds a
            // task named after the template, with one Step per template line.
            Templates.forEach { (name, steps) ->
                Choice(name, false, { add(Task(System.currentTimeMillis(), name, steps.map { Step(it) })) },
                    Modifier.fillMaxWidth())
            }
        } else {
            // Replaces only the open task's steps, matched by id, then saves the whole list.
            fun update(steps: List<Step>) = save(tasks.map { if (it.id == task.id) it.copy(steps = steps) else it })
            // Counted before any toggle in this composition; the checkbox handler below relies on
            // that.
            val done = task.steps.count { it.done }
            T(task.title, 20, FontWeight.Bold)
            T("$done of ${task.steps.size} steps done", 14, color = C.Soft)
            // The next step is the first undone one in list order, even when later steps are
            // already ticked.
            val next = task.steps.firstOrNull { !it.done }
            if (next != null) {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(C.Card)
                        .border(1.dp, C.Line, RoundedCornerShape(20.dp)).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    T("Next step", 12, FontWeight.Bold, C.Maroon)
                    T(next.text, 18, FontWeight.Bold, align = TextAlign.Center)
                    // When a countdown has finished, timerId is still nonzero, so 0:00 stays on
                    // screen and the button offers a new start.
                    val running = timerId != 0 && left > 0
                    // For example, 125 seconds left shows as 2:05.
                    if (timerId != 0) T("%d:%02d".format(left / 60, left % 60), 44, FontWeight.Bold, C.Maroon)
                    // Stop sets timerId to 0. Start increments it, which gives a fresh key even
                    // after an earlier run has finished.
                    Pill(if (running) "Stop timer" else "Start 5-minute timer",
                        { if (running) timerId = 0 else timerId++ }, Modifier.fillMaxWidth(), !running)
                }
            } else if (task.steps.isNotEmpty()) {
                T("All steps done. Well done!", 18, FontWeight.Bold, C.Maroon)
            }
            // done was counted before this toggle, so done + 1 == size means this tick completes
            // the list. For example, with 4 of 5 done, ticking the fifth gives a strong tap.
            // Unticking gives no tap.
            task.steps.forEachIndexed { i, s ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(C.Card)
                        .toggleable(s.done, role = Role.Checkbox) { on ->
                            update(task.steps.mapIndexed { j, o -> if (j == i) o.copy(done = on) else o })
                            // A stronger tap when the last step is ticked off.
                            if (on) haptics.tap(strong = done + 1 == task.steps.size)
                        }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The box only draws the checkbox; the Row's toggleable carries the state and
                    // the Checkbox role.
                    Box(
                        Modifier.size(26.dp).clip(RoundedCornerShape(8.dp))
                            .background(if (s.done) C.Maroon else C.Card).border(2.dp, C.Maroon, RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.Center,
                    ) { if (s.done) T("✓", 16, FontWeight.Bold, Color.White) }
                    T(s.text, 16, color = if (s.done) C.Soft else C.Ink, modifier = Modifier.padding(start = 12.dp))
                }
            }
            // Typing is cut to 60 characters.
            InputBox(stepText, "Add a tiny step", onChange = { stepText = it.take(60) })
            Pill("Add step", {
                // New steps are trimmed and go to the end of the list.
                if (stepText.isNotBlank()) { update(task.steps + Step(stepText.trim())); stepText = "" }
            }, Modifier.fillMaxWidth(), primary = stepText.isNotBlank())
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Returning to the list also stops any countdown by setting timerId to 0.
                Pill("All tasks", { openId = null; timerId = 0 }, Modifier.weight(1f), false)
                // After removal, openId is cleared so the list view shows instead of a missing
                // task.
                Pill("Remove task", { save(tasks.filter { it.id != task.id }); openId = null; timerId = 0 },
                    Modifier.weight(1f), false)
            }
        }
    }
}
