package org.welvino.app.ui

import org.welvino.app.data.Game

/** Top-level navigation: Home → Play (a game) or Tool. */
sealed interface Screen {
    /**
     * Data object and data classes compare by value, which the Back check relies on.
     */
    data object Home : Screen
    data class Play(val g: Game) : Screen
    data class Tool(val t: ToolId) : Screen
}
