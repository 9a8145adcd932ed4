/*
 * Tests the daily reminder path without any UI. Each test seeds Store with bills and wishes, runs
 * Reminders.sync or ReminderReceiver, and reads notification id 7 through Robolectric's
 * notification shadow. Store and the shadow both come from the application context.
 */
package org.welvino.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.welvino.app.data.Bill
import org.welvino.app.data.Store
import org.welvino.app.data.Wish
import org.welvino.app.data.monthKey
import org.welvino.app.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = Store(app)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test fun theDailyAlarmPostsOneNotificationForWhatIsDue() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Phone is due today and Water in two days, and both are unpaid.
        store.saveBills(listOf(Bill(1, "Phone", "30", dayIn(0)), Bill(2, "Water", "15", dayIn(2))))
        store.saveWishes(listOf(Wish(3, "Lamp", "40", System.currentTimeMillis() - 25 * 3_600_000L)))
        store.remindersOn = true
        Reminders.sync(app)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // fireAlarm sends the scheduled PendingIntent. Idling the main looper then lets the
        // receiver run before the notification is read.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        ShadowLooper.idleMainLooper()
        val n = notifications.getNotification(7)
        assertEquals("Money Guard", n.extras.getString("android.title"))
        // A single notification lists the due bills first and then the wish whose 24 hours are up.
        assertEquals("Phone is due today. Water is due in 2 days. Still want Lamp? Your 24 hours are up.",
            n.extras.getCharSequence("android.text").toString())
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test fun nothingIsPostedForPaidOrLaterBillsFreshWishesOrWithoutPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Phone carries this month's key, so it counts as paid. Rent is four days out, and the
        // test expects that to be too far ahead to mention.
        store.saveBills(listOf(Bill(1, "Phone", "30", dayIn(0), monthKey()), Bill(2, "Rent", "900", dayIn(4))))
        // 23 hours old, so the wish's wait is not yet over.
        store.saveWishes(listOf(Wish(3, "Lamp", "40", System.currentTimeMillis() - 23 * 3_600_000L)))
        ReminderReceiver().onReceive(app, Intent())
        assertNull(notifications.getNotification(7))
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // An unpaid bill due today is stored again, so denied permission is the only thing left
        // that can block the notification.
        store.saveBills(listOf(Bill(1, "Phone", "30", dayIn(0))))
        ReminderReceiver().onReceive(app, Intent())
        assertNull(notifications.getNotification(7))
    }
}
