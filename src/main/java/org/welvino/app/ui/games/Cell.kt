/*
 * Pairs an integer kind with an integer color, compared by value.
 */
package org.welvino.app.ui.games

data class Cell(val kind: Int, val color: Int)
