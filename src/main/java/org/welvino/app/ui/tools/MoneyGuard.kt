/*
 * Renders a money tool with two tabs: a bill list that shows which bills are due soon and which
 * are marked paid this month, and a 24-hour waiting list for impulse purchases. MoneyGuard holds
 * the bills, wishes, saved total and reminder flag in Compose state seeded from Store. Each edit
 * passes through a callback that updates that state and writes the same value back to Store.
 * BillsTab and WishTab keep only their own input fields. A ticking clock refreshes the wish
 * countdowns, and the reminder switch goes through setRemind, which calls Reminders.sync after
 * every change.
 */
package org.welvino.app.ui.tools

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.welvino.app.Reminders
import org.welvino.app.data.Bill
import org.welvino.app.data.Store
import org.welvino.app.data.WAIT_MS
import org.welvino.app.data.Wish
import org.welvino.app.data.daysUntil
import org.welvino.app.data.monthKey
import org.welvino.app.ui.C
import org.welvino.app.ui.Choice
import org.welvino.app.ui.Pill
import org.welvino.app.ui.T

@Composable
fun MoneyGuard(store: Store, onBack: () -> Unit) {
    val ctx = LocalContext.current
    var tab by remember { mutableIntStateOf(0) }
    // These values are read from Store once, on first composition. After that the screen shows its
    // own copies, so every change below must be written to both the state and Store to keep the
    // two in step.
    var bills by remember { mutableStateOf(store.bills()) }
    var wishes by remember { mutableStateOf(store.wishes()) }
    var saved by remember { mutableStateOf(store.saved) }
    var remindersOn by remember { mutableStateOf(store.remindersOn) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Refreshes `now` every 30 seconds so WishTab's minute countdown stays current. The loop ends
    // only when the screen leaves composition and LaunchedEffect cancels it.
    LaunchedEffect(Unit) { while (true) { delay(30_000); now = System.currentTimeMillis() } }

    // The permission answer becomes both the switch state and the stored flag, so a denial turns
    // the switch back off. Reminders.sync runs whether the permission is granted or denied.
    val askPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> remindersOn = granted; store.remindersOn = granted; Reminders.sync(ctx) }
    // Turning reminders on asks for the notification permission on Android 13+.
    fun setRemind(on: Boolean) {
        if (on && Build.VERSION.SDK_INT >= 33)
            askPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        else {
            remindersOn = on; store.remindersOn = on; Reminders.sync(ctx)
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        ToolTop("Money Guard", onBack)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Choice("Bills", tab == 0, { tab = 0 }, Modifier.weight(1f), 48.dp, 12.dp)
            Choice("Wait 24 hours", tab == 1, { tab = 1 }, Modifier.weight(1f), 48.dp, 12.dp)
        }
        // Reminder toggle
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(C.Card)
                .border(1.dp, C.Line, RoundedCornerShape(16.dp))
                .clickable(role = Role.Switch) { setRemind(!remindersOn) }
                .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            T("Daily 9 AM reminder", 15, modifier = Modifier.weight(1f))
            Switch(checked = remindersOn, onCheckedChange = { setRemind(it) },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = C.Maroon,
                    uncheckedThumbColor = C.Soft,
                    uncheckedTrackColor = C.Chip,
                    uncheckedBorderColor = C.Line
                ))
        }

        // The saved total is added to, never replaced: if saved is 10.0 and delta is 4.5, 14.5 is
        // stored.
        if (tab == 0) BillsTab(bills) { bills = it; store.saveBills(it) }
        else WishTab(wishes, saved, now,
            { wishes = it; store.saveWishes(it) },
            { delta -> saved += delta; store.saved = saved })

        T("Stored only on this phone. Not financial advice.",
            12, color = C.Soft)
    }
}

/**
 * Strips every character except digits and dots, then parses the rest. For example, "$1,299.50"
 * becomes 1299.5, while "1.2.3" or an empty result falls back to 0.0.
 */
private fun money(s: String) = s.replace(Regex("[^0-9.]"), "").toDoubleOrNull() ?: 0.0

@Composable
private fun BillsTab(list: List<Bill>, set: (List<Bill>) -> Unit) {
    var name by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    var day by remember { mutableStateOf("") }
    // A bill counts as paid only while its paidMonth equals this key, so paid marks stop applying
    // once monthKey() changes.
    val thisMonth = monthKey()
    T("Add each bill once. You'll see what's due soon and get a reminder 3 days before.",
        14, color = C.Soft)
    // Paid bills sort with key 99, so they come after unpaid bills as long as daysUntil stays
    // below 99. Unpaid bills are ordered by days left, soonest first.
    list.sortedBy { if (it.paidMonth == thisMonth) 99 else daysUntil(it.dueDay) }.forEach { b ->
        val paid = b.paidMonth == thisMonth
        val d = daysUntil(b.dueDay)
        // A bill is highlighted when it is unpaid and due within 3 days. For example, d = 3 is
        // highlighted and d = 4 is not.
        val urgent = !paid && d <= 3
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(if (urgent) Color(0xFFFBF0DF) else C.Card)
                .border(1.dp, if (urgent) Color(0xFFE6C48F) else C.Line, RoundedCornerShape(16.dp))
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                T(b.name, 16, FontWeight.Bold)
                // `paid` is checked first, so a paid bill that is due today shows "paid this
                // month".
                val info = when {
                    paid -> "paid this month"
                    d == 0 -> "due today"
                    d == 1 -> "due tomorrow"
                    else -> "due in $d days (day ${b.dueDay})"
                }
                T("$${b.amount} · $info", 13, color = C.Soft)
                T(
                    "Remove", 13, FontWeight.Bold, C.Maroon,
                    Modifier.clickable(role = Role.Button) { set(list.filter { it.id != b.id }) }
                        .heightIn(min = 40.dp).padding(top = 10.dp)
                )
            }
            Pill(if (paid) "Undo" else "Paid", {
                set(list.map { if (it.id == b.id) it.copy(paidMonth = if (paid) 0 else thisMonth) else it })
            }, primary = !paid, height = 44.dp)
        }
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(C.Card)
            .border(1.dp, C.Line, RoundedCornerShape(18.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        T("Add a bill", 14, FontWeight.Bold, C.Soft)
        InputBox(name, "Name, like: Phone", onChange = { name = it.take(30) })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                // Keeps only digits and dots, up to 10 characters. Extra dots can still get
                // through (for example "1.2.3"), and money() would then read the amount as 0.0.
                InputBox(price, "Amount", onChange = { price = it.filter { c -> c.isDigit() || c == '.' }.take(10) })
            }
            Column(Modifier.weight(1f)) {
                // Allows up to two digits, so values like "45" or "0" can be typed. The check at
                // the Add button rejects anything outside 1..31.
                InputBox(day, "Due day (1-31)", onChange = { day = it.filter { c -> c.isDigit() }.take(2) })
            }
        }
        val d = day.toIntOrNull()
        Pill("Add bill", {
            // This is the same test that sets `primary` below. An invalid form still shows the
            // button, but tapping it does nothing. A blank amount is saved as the text "0".
            if (name.isNotBlank() && d != null && d in 1..31) {
                set(list + Bill(System.currentTimeMillis(), name.trim(), price.ifBlank { "0" }, d))
                // The fields are cleared only after a successful add, so input that fails the
                // check stays in place for the user to fix.
                name = ""; price = ""; day = ""
            }
        }, Modifier.fillMaxWidth(), primary = name.isNotBlank() && d != null && d in 1..31)
    }
}

@Composable
private fun WishTab(
    list: List<Wish>, saved: Double, now: Long,
    set: (List<Wish>) -> Unit, addSaved: (Double) -> Unit
) {
    var wName by remember { mutableStateOf("") }
    var wPrice by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(C.Maroon).padding(16.dp)
    ) {
        T("SAVED BY WAITING", 12, FontWeight.Bold, C.Rose3)
        // Always shows two decimals, so 14.5 appears as "$14.50".
        T("$${"%.2f".format(saved)}", 30, FontWeight.Bold, color = Color.White)
    }
    T("Want to buy something on impulse? Put it here first. After 24 hours, decide with a calm mind.",
        14, color = C.Soft)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(C.Card)
            .border(1.dp, C.Line, RoundedCornerShape(18.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        InputBox(wName, "What do you want to buy?", onChange = { wName = it.take(40) })
        InputBox(wPrice, "Price", onChange = { wPrice = it.filter { c -> c.isDigit() || c == '.' }.take(10) })
        Pill("Start 24-hour wait", {
            // Only a name is required. A blank price is saved as "0", so letting that item go adds
            // nothing to the saved total.
            if (wName.isNotBlank()) {
                set(list + Wish(System.currentTimeMillis(), wName.trim(), wPrice.ifBlank { "0" }, System.currentTimeMillis()))
                wName = ""; wPrice = ""
            }
        }, Modifier.fillMaxWidth(), primary = wName.isNotBlank())
    }
    list.forEach { w ->
        val left = (w.addedAt + WAIT_MS) - now
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(C.Card)
                .border(1.dp, C.Line, RoundedCornerShape(16.dp)).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            T("${w.name}  ·  $${w.price}", 16, FontWeight.Bold)
            // Because `now` updates only every 30 seconds, this card can switch to the decision
            // buttons up to about 30 seconds after the wait ends.
            if (left > 0) {
                // Hours and the remaining minutes come from the same value. For example, left =
                // 5_400_000 gives 1 hour and 90 % 60 = 30 minutes, shown as "1h 30m".
                T("Wait ${left / 3_600_000}h ${(left / 60_000) % 60}m more. You can still let it go now.",
                    13, color = C.Soft)
                Pill("Let it go (save $${w.price})", {
                    // The parsed price is added to the saved total before the wish is removed. The
                    // choice to let it go early counts as savings in the same way as skipping
                    // after the wait.
                    addSaved(money(w.price)); set(list.filter { it.id != w.id })
                }, Modifier.fillMaxWidth(), false, 44.dp)
            } else {
                T("24 hours are up. Do you still want it?", 14, FontWeight.Bold, C.Maroon)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Choosing to buy only removes the wish, so the saved total stays the same.
                    Pill("Yes, I'll buy it", { set(list.filter { it.id != w.id }) }, Modifier.weight(1f), false, 44.dp)
                    Pill("No, skip it", { addSaved(money(w.price)); set(list.filter { it.id != w.id }) }, Modifier.weight(1f), height = 44.dp)
                }
            }
        }
    }
}
