/*
 * Shared data helpers: a one-day span in milliseconds, ordered checklist templates, a year-month
 * key, and a count of days to a bill's monthly due day.
 */
package org.welvino.app.data

import java.util.Calendar

/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
 */
const val WAIT_MS = 24 * 60 * 60 * 1000L

// ---------- Templates ----------
val Templates: Map<String, List<String>> = linkedMapOf(
    "Clean my room" to listOf("Put trash in a bag", "Put clothes in the hamper", "Take dishes to the kitchen", "Make the bed", "Clear the desk", "Sweep or vacuum the floor"),
    "Do laundry" to listOf("Gather dirty clothes", "Start the washer", "Move clothes to the dryer", "Fold one pile", "Put clothes away"),
    "Paperwork and bills" to listOf("Gather all papers in one pile", "Open every envelope", "Make three piles: pay, file, recycle", "Pay one bill", "File the rest"),
    "Clear my email" to listOf("Delete obvious junk for 5 minutes", "Answer one quick email", "Flag what needs more time", "Unsubscribe from one list"),
    "Study for a test" to listOf("Put the phone in another room", "List the topics", "Review one topic", "Do 5 practice questions", "Write what I still don't get"),
    "Cook dinner" to listOf("Pick a simple recipe", "Take out everything I need", "Prep and chop", "Cook", "Clean as I go"),
    "Pack for a trip" to listOf("Check the weather", "Lay out clothes for each day", "Pack toiletries", "Pack chargers and documents", "Close the bag by the door")
)

/**
 * Calendar.MONTH counts from 0, hence the +1. The result is year × 100 plus a month from 1 to 12,
 * so later months always give larger keys.
 */
fun monthKey(): Int {
    val c = Calendar.getInstance(); return c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1
}

fun daysUntil(dueDay: Int): Int {
    // The due day is clamped to this month's length, so a due day of 31 in a 30-day month falls on
    // the 30th. Time is cut to midnight so that only whole days count.
    val dueThis = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); set(Calendar.DAY_OF_MONTH, minOf(dueDay, getActualMaximum(Calendar.DAY_OF_MONTH))) }
    val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
    // Due day already passed this month: count to next month's due day
    if (dueThis.before(today)) {
        // Example: today is the 20th and the due day is 5, so the count moves to the 5th of next
        // month, 15 days away in a 30-day month. A due day equal to today is not before it and
        // yields 0.
        dueThis.add(Calendar.MONTH, 1)
        dueThis.set(Calendar.DAY_OF_MONTH, minOf(dueDay, dueThis.getActualMaximum(Calendar.DAY_OF_MONTH)))
    }
    return Math.round((dueThis.timeInMillis - today.timeInMillis) / (24 * 60 * 60 * 1000.0)).toInt()
}
