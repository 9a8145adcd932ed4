/*
 * One line of a Task's checklist; done starts false unless given.
 */
package org.welvino.app.data

data class Step(val text: String, val done: Boolean = false)
