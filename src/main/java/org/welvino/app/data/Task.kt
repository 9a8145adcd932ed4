/*
 * A named to-do holding its ordered checklist of Step items.
 */
package org.welvino.app.data

data class Task(val id: Long, val title: String, val steps: List<Step>)
