/*
 * Keeps game scores, task, bill and wish lists, a saved amount and a reminder switch in one
 * private SharedPreferences file. Each list is stored as a JSON array string under its own key
 * through the shared parse and write helpers. Every save therefore replaces the whole list.
 */
package org.welvino.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class Store(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("welvino", Context.MODE_PRIVATE)

    // scores
    fun best(g: Game) = sp.getInt("best_${g.name}", -1)
    fun last(g: Game) = sp.getInt("last_${g.name}", -1)
    fun plays(g: Game) = sp.getInt("plays_${g.name}", 0)
    /**
     * Both values are read before apply runs, and best starts at -1 when a game is unplayed, so
     * any first score of 0 or more becomes the best. Plays counts up from 0.
     */
    fun record(g: Game, score: Int) {
        sp.edit()
            .putInt("last_${g.name}", score)
            .putInt("best_${g.name}", maxOf(score, best(g)))
            .putInt("plays_${g.name}", plays(g) + 1)
            .apply()
    }

    // tasks
    fun tasks(): List<Task> = parse("tasks") { o ->
        val arr = o.getJSONArray("steps")
        // Step fields use the short keys "t" for text and "d" for done, matching saveTasks.
        Task(
            o.getLong("id"), o.getString("title"),
            (0 until arr.length()).map { Step(arr.getJSONObject(it).getString("t"), arr.getJSONObject(it).getBoolean("d")) }
        )
    }
    fun saveTasks(list: List<Task>) = write("tasks", list) { t ->
        JSONObject().put("id", t.id).put("title", t.title).put(
            "steps", JSONArray().apply { t.steps.forEach { put(JSONObject().put("t", it.text).put("d", it.done)) } }
        )
    }

    // bills
    fun bills(): List<Bill> = parse("bills") { o ->
        Bill(o.getLong("id"), o.getString("name"), o.getString("amount"), o.getInt("due"), o.optInt("paid", 0))
    }
    /**
     * Writes "paid" on every bill. bills() reads it with optInt and a default of 0, so entries
     * stored without it still load.
     */
    fun saveBills(list: List<Bill>) = write("bills", list) { b ->
        JSONObject().put("id", b.id).put("name", b.name).put("amount", b.amount).put("due", b.dueDay).put("paid", b.paidMonth)
    }

    // shopping
    fun wishes(): List<Wish> = parse("wishes") { o ->
        Wish(o.getLong("id"), o.getString("name"), o.getString("price"), o.getLong("at"))
    }
    fun saveWishes(list: List<Wish>) = write("wishes", list) { w ->
        JSONObject().put("id", w.id).put("name", w.name).put("price", w.price).put("at", w.addedAt)
    }

    /**
     * Stored as a Float and widened to Double on read, so only Float precision survives a round
     * trip.
     */
    var saved: Double
        get() = sp.getFloat("saved", 0f).toDouble()
        set(v) = sp.edit().putFloat("saved", v.toFloat()).apply()

    var remindersOn: Boolean
        get() = sp.getBoolean("remind", false)
        set(v) = sp.edit().putBoolean("remind", v).apply()

    /**
     * Any failure drops the whole list and returns empty. That covers one malformed entry or a
     * non-string value under the key. A missing key parses as "[]".
     */
    private fun <T> parse(key: String, f: (JSONObject) -> T): List<T> = try {
        val arr = JSONArray(sp.getString(key, "[]"))
        (0 until arr.length()).map { f(arr.getJSONObject(it)) }
    } catch (e: Exception) {
        emptyList()
    }

    private fun <T> write(key: String, list: List<T>, f: (T) -> JSONObject) {
        val arr = JSONArray()
        list.forEach { arr.put(f(it)) }
        sp.edit().putString(key, arr.toString()).apply()
    }
}
