/*
 * Forwards every broadcast it receives to Reminders.check and ignores the intent's contents.
 */
package org.welvino.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) { Reminders.check(context) }
}
