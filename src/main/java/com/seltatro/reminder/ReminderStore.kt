/*
 * Persists the reminder list as one JSON array string in private SharedPreferences, plus a
 * last-fired time per reminder id under prefixed keys. Writes use apply, so reads from the same
 * preferences see them at once while the disk write happens later.
 */
package com.seltatro.reminder

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class ReminderStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): List<ReminderItem> {
        // A missing key or unparseable JSON yields an empty list; array entries that aren't JSON
        // objects are skipped.
        val raw = prefs.getString(KEY_ITEMS, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    array.optJSONObject(i)?.let(ReminderItem::fromJson)?.let(::add)
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun save(items: List<ReminderItem>) {
        val array = JSONArray()
        items.forEach { array.put(it.toJson()) }
        prefs.edit().putString(KEY_ITEMS, array.toString()).apply()
    }

    fun clear() {
        // Removes every key, including the last-fired times, not just the item list.
        prefs.edit().clear().apply()
    }

    fun lastFiredAt(id: String): Long = prefs.getLong(KEY_LAST_FIRED_PREFIX + id, 0L)

    fun setLastFiredAt(id: String, at: Long) {
        prefs.edit().putLong(KEY_LAST_FIRED_PREFIX + id, at).apply()
    }

    companion object {
        private const val PREFS_NAME = "headache_reminders"
        private const val KEY_ITEMS = "items"
        private const val KEY_LAST_FIRED_PREFIX = "last_fired_"
    }
}
