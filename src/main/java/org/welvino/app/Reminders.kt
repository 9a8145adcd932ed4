/*
 * Keeps a repeating daily alarm armed and, when it fires, posts one notification that covers bills
 * due soon and wishes whose wait has passed. Call sync whenever the reminders setting changes. It
 * always cancels the old alarm first, then re-arms it only if Store reports reminders on. The
 * alarm goes to ReminderReceiver, which calls check. check reads bills and wishes from Store and
 * merges them into a single message.
 */
package org.welvino.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import org.welvino.app.data.Store
import org.welvino.app.data.WAIT_MS
import org.welvino.app.data.daysUntil
import org.welvino.app.data.monthKey
import org.welvino.app.ui.MainActivity
import java.util.Calendar

object Reminders {
    private const val CHANNEL = "money"

    /**
     * The fixed request code 1 and the same receiver intent make each call return a matching
     * PendingIntent, so cancel in sync removes the alarm set by an earlier call.
     */
    private fun pending(context: Context): PendingIntent =
        PendingIntent.getBroadcast(context, 1, Intent(context, ReminderReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** Keep a daily 9am check scheduled if reminders are on, cancel otherwise. */
    fun sync(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pending(context))
        if (!Store(context).remindersOn) return

        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // Example: at 10:15 today's 9:00 has passed, so the first trigger moves to 9:00 tomorrow;
        // at 8:00 it stays today.
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1)
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.timeInMillis, AlarmManager.INTERVAL_DAY, pending(context))
    }

    /** Post a notification if an unpaid bill is due within 3 days or a wish is at least 24h old. */
    fun check(context: Context) {
        // Below API 33 no grant is checked; on 33 or later, a missing POST_NOTIFICATIONS grant
        // ends the check silently.
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return

        val store = Store(context)
        val thisMonth = monthKey()
        // Bills whose paidMonth equals the current monthKey are skipped; a daysUntil value of 0
        // reads as "today" below.
        val dueSoon = store.bills().filter { it.paidMonth != thisMonth && daysUntil(it.dueDay) <= 3 }
        val readyWishes = store.wishes().filter { System.currentTimeMillis() - it.addedAt >= WAIT_MS }
        if (dueSoon.isEmpty() && readyWishes.isEmpty()) return

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists is allowed, so this can run on every check.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Money Guard", NotificationManager.IMPORTANCE_DEFAULT))
        val tap = PendingIntent.getActivity(context, 2, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val lines = mutableListOf<String>()
        dueSoon.forEach { b ->
            val d = daysUntil(b.dueDay)
            lines += "${b.name} is due ${when (d) { 0 -> "today"; 1 -> "tomorrow"; else -> "in $d days" }}"
        }
        // Only the first ready wish is named, however many are ready.
        if (readyWishes.isNotEmpty()) lines += "Still want ${readyWishes.first().name}? Your 24 hours are up."
        val text = lines.joinToString(". ")

        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("Money Guard")
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // The fixed id 7 makes each summary replace the previous one instead of stacking.
        nm.notify(7, notification)
    }
}
