/*
 * Builds the app's two main screens: a scrolling home page of tool cards and game cards, and a
 * shell that takes one game through intro, play and result stages. Home reads each game's best
 * score from Store and passes taps back through onGame and onTool. GameShell keeps stage, run key,
 * score, message and best in remembered state. The running game reports back through a done
 * callback, which reads the previous best before recording the new score so the result screen can
 * compare against it. Start and Play again both bump the run key so each run builds the game from
 * scratch.
 */
package org.welvino.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.welvino.app.data.Game
import org.welvino.app.data.Store
import org.welvino.app.ui.games.GoGreen
import org.welvino.app.ui.games.GoNoGo
import org.welvino.app.ui.games.NBack
import org.welvino.app.ui.games.Simon
import org.welvino.app.ui.games.SpotDiff
import org.welvino.app.ui.games.FocusBall
import org.welvino.app.ui.games.Pairs
import org.welvino.app.ui.games.Stroop
import org.welvino.app.ui.games.RuleSwitch
import org.welvino.app.ui.games.Tower
import org.welvino.app.ui.games.Rhythm
import org.welvino.app.ui.games.WaitForIt
import org.welvino.app.ui.games.Hidden

/**
 * Navigation stays with the caller: each card only invokes onTool or onGame with its id, and the
 * game cards read their best-score text from store on every recomposition.
 */
@Composable
fun Home(store: Store, onGame: (Game) -> Unit, onTool: (ToolId) -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        T("Focus Kit", 24, FontWeight.Bold, C.Maroon)
        T("Daily tools", 14, FontWeight.Bold, C.Soft)

        // The order of this list matters, because the first entry is drawn as the highlighted
        // card.
        listOf(
            Triple(ToolId.STEPS, "Step Breaker", "Turn a big task into tiny steps with 5-minute timers"),
            Triple(ToolId.FOCUS, "Focus Room", "Work alongside a calm buddy, with check-ins"),
            Triple(ToolId.MONEY, "Money Guard", "Bill reminders and a 24-hour pause before buying"),
        ).forEachIndexed { index, item ->
            val (id, title, desc) = item
            // Only index 0 (Step Breaker) is the hero: it gets a maroon fill, a white title, rose
            // description text and no border, while the others get the card colour with a one-dp
            // line border.
            val hero = index == 0
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                    .background(if (hero) C.Maroon else C.Card)
                    .then(if (hero) Modifier else Modifier.border(1.dp, C.Line, RoundedCornerShape(18.dp)))
                    .clickable(role = Role.Button) { onTool(id) }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    T(title, 18, FontWeight.Bold, if (hero) Color.White else C.Ink)
                    T(desc, 13, color = if (hero) C.Rose3 else C.Soft)
                }
            }
        }

        T("Brain games", 14, FontWeight.Bold, C.Soft, Modifier.padding(top = 6.dp))
        T(
            "Short, fun practice and a good 2-minute warm-up before focused work.",
            13, color = C.Soft,
        )

        // Cards are laid out two per row; if the number of games is odd, the last chunk holds a
        // single game.
        Game.entries.chunked(2).forEach { row ->
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { g ->
                    val best = store.best(g)
                    Column(
                        Modifier.weight(1f).heightIn(min = 96.dp)
                            .clip(RoundedCornerShape(16.dp)).background(C.Card)
                            .border(1.dp, C.Line, RoundedCornerShape(16.dp))
                            .clickable(role = Role.Button) { onGame(g) }.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        T(g.title, 15, FontWeight.Bold)
                        T(g.skill, 12, color = C.Soft)
                        // For example, a best of 7 shows "Best: 7" followed directly by the game's
                        // unit text.
                        T(if (best >= 0) "Best: ${best}${g.unit}" else "New", 12,
                            FontWeight.Bold, C.Maroon)
                    }
                }
                // When a row has only one card, the spacer takes the other half of the width, so
                // the lone card stays the same width as the cards above it.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }

        T(
            "One-time purchase. No ads, no account, works offline. Not a treatment for ADHD.",
            12, color = C.Soft, align = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * onBack is called both from the header back button and from the result screen, and Store is
 * written only when a run finishes.
 */
@Composable
fun GameShell(g: Game, store: Store, onBack: () -> Unit) {
    var stage by remember { mutableIntStateOf(0) } // 0 intro, 1 play, 2 result
    // Used as the key() around the running game. A new value throws away all state kept by the
    // previous run.
    var runKey by remember { mutableIntStateOf(0) }
    var score by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf("") }
    // Read from the store only once, on first composition; after that it changes only inside done,
    // and it holds the best from before the latest run.
    var best by remember { mutableIntStateOf(store.best(g)) }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BackButton(onBack)
            Spacer(Modifier.size(12.dp))
            Column {
                T(g.title, 20, FontWeight.Bold)
                T(g.skill, 13, color = C.Soft)
            }
        }

        when (stage) {
            0 -> {
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    T("How to play", 14, FontWeight.Bold, C.Soft)
                    g.howTo.forEachIndexed { i, step ->
                        Row(verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Box(
                                Modifier.size(26.dp).clip(CircleShape).background(C.Chip),
                                contentAlignment = Alignment.Center,
                            ) { T("${i + 1}", 13, FontWeight.Bold) }
                            T(step, 16, modifier = Modifier.weight(1f))
                        }
                    }
                    if (best >= 0) {
                        T("Your best: ${best}${g.unit}", 14, FontWeight.Bold, C.Maroon)
                    }
                    Spacer(Modifier.size(8.dp))
                    // Incrementing runKey makes the key block differ from any earlier run, even
                    // when the player returns to the intro.
                    Pill("Start", { stage = 1; runKey++ }, Modifier.fillMaxWidth(), height = 60.dp)
                }
            }
            1 -> {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    key(runKey) {
                        // The order here matters: best is read before record, so it keeps the
                        // previous best. For example, with a prior best of 10 and a score of 12,
                        // best stays 10 while 12 is stored, and the result screen shows "New
                        // best!".
                        val done = { s: Int, msg: String ->
                            best = store.best(g)
                            store.record(g, s)
                            score = s; message = msg; stage = 2
                        }
                        // Each game composable receives the same done callback and is expected to
                        // call it once, with its final score and a message.
                        when (g) {
                            Game.GONOGO -> GoNoGo(done)
                            Game.NBACK -> NBack(done)
                            Game.SIMON -> Simon(done)
                            Game.SPOT -> SpotDiff(done)
                            Game.BALL -> FocusBall(done)
                            Game.PAIRS -> Pairs(done)
                            Game.STROOP -> Stroop(done)
                            Game.SWITCH -> RuleSwitch(done)
                            Game.TOWER -> Tower(done)
                            Game.RHYTHM -> Rhythm(done)
                            Game.WAIT -> WaitForIt(done)
                            Game.HIDDEN -> Hidden(done)
                        }
                    }
                }
            }
            else -> {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Spacer(Modifier.size(20.dp))
                    T("$score${g.unit}", 56, FontWeight.Bold, C.Maroon)
                    // This needs an earlier recorded best, so a first-ever run (best negative)
                    // shows neither this line nor the encouragement line below.
                    if (score > best && best >= 0) {
                        T("New best!", 20, FontWeight.Bold, GoGreen)
                    }
                    T(message, 16, align = TextAlign.Center)
                    // A score equal to the previous best counts as not new and gets this line
                    // instead of "New best!".
                    if (best >= 0 && score <= best) {
                        T("Your best is ${best}${g.unit}. Every round is practice.",
                            14, color = C.Soft, align = TextAlign.Center)
                    }
                    Spacer(Modifier.weight(1f))
                    // Goes straight back to play, skipping the intro. The next done call reads the
                    // store again, so best will then include this round's result.
                    Pill("Play again", { stage = 1; runKey++ }, Modifier.fillMaxWidth(), height = 56.dp)
                    Pill("Back to Focus Kit", onBack, Modifier.fillMaxWidth(), false)
                }
            }
        }
    }
}
