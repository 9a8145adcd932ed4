/*
 * Hosts the whole app in one Compose activity. It builds a single Store, then shows Home, a game
 * shell or one of three tools, depending on a remembered Screen value. Every non-home screen gets
 * the same exitToHome callback, and the system back button calls it too whenever the current
 * screen is not Home.
 */
package org.welvino.app.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.welvino.app.data.Store
import org.welvino.app.ui.tools.FocusRoom
import org.welvino.app.ui.tools.MoneyGuard
import org.welvino.app.ui.tools.StepBreaker

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // One Store is built per onCreate and shared by Home, GameShell, StepBreaker and
        // MoneyGuard; FocusRoom is given none.
        val store = Store(this)
        setContent {
            AppTheme {
                // Held with remember rather than rememberSaveable, so recreating the activity (for
                // example on a configuration change) starts again at Home.
                var screen by remember { mutableStateOf<Screen>(Screen.Home) }
                // Bumped on every return home so Home is rebuilt with fresh state.
                val homeKey = remember { mutableIntStateOf(0) }
                val exitToHome: () -> Unit = {
                    screen = Screen.Home
                    homeKey.intValue++
                }
                // Disabled on Home so the back press falls through to the system's default back
                // handling.
                BackHandler(enabled = screen != Screen.Home) { exitToHome() }
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(C.Cream)
                        .safeDrawingPadding(),
                ) {
                    when (val s = screen) {
                        // When homeKey changes, key drops the old Home subtree along with
                        // everything it remembered.
                        Screen.Home -> key(homeKey.intValue) {
                            Home(
                                store = store,
                                onGame = { g -> screen = Screen.Play(g) },
                                onTool = { t -> screen = Screen.Tool(t) },
                            )
                        }

                        is Screen.Play -> GameShell(g = s.g, store = store, onBack = exitToHome)

                        is Screen.Tool -> when (s.t) {
                            // The when over s.t is exhaustive, so a new ToolId value will not
                            // compile until it is handled here.
                            ToolId.STEPS -> StepBreaker(store, onBack = exitToHome)
                            ToolId.FOCUS -> FocusRoom(onBack = exitToHome)
                            ToolId.MONEY -> MoneyGuard(store, onBack = exitToHome)
                        }
                    }
                }
            }
        }
    }
}
