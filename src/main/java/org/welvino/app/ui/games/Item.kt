/*
 * Float x/y position with integer kind, color and a target flag.
 */
package org.welvino.app.ui.games

data class Item(val x: Float, val y: Float, val kind: Int, val color: Int, val target: Boolean)
