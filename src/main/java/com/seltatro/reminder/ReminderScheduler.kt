/*
 * Keeps a list of reminders in ReminderStore and mirrors it as AlarmManager alarms, each a
 * broadcast to ReminderAlarmReceiver carrying the item id and trigger time. sync replaces the
 * whole set, rescheduleAll sets the stored alarms again, and onFired moves a fired item to its
 * next time or removes it. The store is the only record of which alarms are set, so cancelling
 * reads it and must come before the stored list changes.
 */
package com.seltatro.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.seltatro.MainActivity
import java.util.Calendar

class ReminderScheduler(private val context: Context) {

    private val store = ReminderStore(context)
    /**
     * When this is null, nothing is scheduled: sync counts every item as skipped and rescheduleAll
     * drops them all.
     */
    private val alarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

    data class SyncResult(
        val scheduled: Int,
        val skipped: Int,
        val exactAlarmAllowed: Boolean
    )

    fun sync(items: List<ReminderItem>, now: Long = System.currentTimeMillis()): SyncResult {
        /**
         * Must run before save: it finds the alarms to cancel from the old stored list, so items
         * absent from the new list would otherwise keep their alarms.
         */
        cancelAllAlarms()
        store.save(items)
        var scheduled = 0
        var skipped = 0
        val exactAllowed = canScheduleExactAlarms()
        items.forEach { item ->
            if (item.triggerAt <= now) {
                skipped++
                return@forEach
            }
            if (schedule(item, item.triggerAt, exactAllowed)) {
                scheduled++
            } else {
                skipped++
            }
        }
        return SyncResult(scheduled, skipped, exactAllowed)
    }

    fun cancelAll() {
        cancelAllAlarms()
        store.clear()
    }

    fun onFired(item: ReminderItem, now: Long = System.currentTimeMillis()) {
        // Ignore repeated deliveries of the same reminder within the dedup window
        val lastFired = store.lastFiredAt(item.id)
        // With the 60 s window, a delivery at 10:00:30 after one recorded at 10:00:00 is ignored;
        // zero means the item has never fired.
        if (lastFired > 0L && now - lastFired < DEDUP_WINDOW_MS) {
            return
        }
        store.setLastFiredAt(item.id, now)

        val next = nextTrigger(item, now)
        if (next != null && next > now) {
            schedule(item, next, exactAllowed = canScheduleExactAlarms())
            // Storing the new triggerAt lets rescheduleAll set the same time again.
            store.save(store.load().map {
                if (it.id == item.id) it.copy(triggerAt = next) else it
            })
        } else {
            // Items with no future step leave the store.
            store.save(store.load().filterNot { it.id == item.id })
        }
    }

    fun rescheduleAll(now: Long = System.currentTimeMillis()) {
        val items = store.load()
        if (items.isEmpty()) return
        val exactAllowed = canScheduleExactAlarms()
        // An item still pending is set again at its stored triggerAt; one whose time has passed
        // steps on with nextTrigger. Items with no such step, or whose alarm could not be set, are
        // dropped from the store.
        val updated = items.mapNotNull { item ->
            val next = if (item.triggerAt > now) item.triggerAt else nextTrigger(item, now)
                ?: return@mapNotNull null
            if (schedule(item, next, exactAllowed)) item.copy(triggerAt = next) else null
        }
        store.save(updated)
    }

    fun scheduledCount(): Int = store.load().size

    /**
     * Any other repeat value yields null, so the item is treated as one-shot. Calendar steps start
     * from the stored triggerAt and keep its local time of day; interval gives anchorAt plus
     * intervalMs, or null once that moment has passed.
     */
    fun nextTrigger(item: ReminderItem, now: Long): Long? = when (item.repeat) {
        "interval" -> {
            val next = item.anchorAt + item.intervalMs
            if (next > now) next else null
        }
        "daily" -> addCalendarDays(item.triggerAt, 1)
        "weekly" -> addCalendarDays(item.triggerAt, 7)
        "monthly" -> addCalendarMonths(item.triggerAt, 1, item.anchorDay)
        else -> null
    }

    private fun schedule(item: ReminderItem, triggerAt: Long, exactAllowed: Boolean): Boolean {
        val am = alarmManager ?: return false
        return try {
            val pending = alarmOperation(item, triggerAt)
            // Alarm-clock alarms fire at the exact time; setAndAllowWhileIdle may be delayed by
            // the system.
            if (exactAllowed) {
                am.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAt, openAppIntent()), pending)
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            }
            true
        } catch (_: SecurityException) {
            false
        }
    }

    private fun cancelAllAlarms() {
        val am = alarmManager ?: return
        // Cancel matches by action, data Uri and request code, not extras, so the triggerAt passed
        // here need not equal the one the alarm was set with.
        store.load().forEach { item ->
            try {
                am.cancel(alarmOperation(item, item.triggerAt))
            } catch (_: Exception) {
            }
        }
    }

    fun canScheduleExactAlarms(): Boolean {
        val am = alarmManager ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.canScheduleExactAlarms()
        } else {
            true
        }
    }

    private fun alarmOperation(item: ReminderItem, triggerAt: Long): PendingIntent {
        val intent = Intent(context, ReminderAlarmReceiver::class.java).apply {
            action = ACTION_REMIND
            putExtra(EXTRA_ID, item.id)
            putExtra(EXTRA_TRIGGER_AT, triggerAt)
            data = Uri.parse("headache://reminder/${item.id}")
        }
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so setting an id
        // again carries the new trigger time.
        return PendingIntent.getBroadcast(
            context,
            requestCodeOf(item.id),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun openAppIntent(): PendingIntent {
        val launch = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return PendingIntent.getActivity(
            context,
            REQUEST_CODE_SHOW,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    companion object {
        const val ACTION_REMIND = "com.seltatro.REMIND"
        const val EXTRA_ID = "reminder_id"
        const val EXTRA_TRIGGER_AT = "trigger_at"

        private const val REQUEST_CODE_SHOW = 900001
        private const val DEDUP_WINDOW_MS = 60_000L

        fun requestCodeOf(id: String): Int = id.hashCode()

        private fun addCalendarDays(from: Long, days: Int): Long {
            val c = Calendar.getInstance().apply { timeInMillis = from }
            c.add(Calendar.DAY_OF_MONTH, days)
            return c.timeInMillis
        }

        private fun addCalendarMonths(from: Long, months: Int, dayOfMonth: Int): Long {
            val source = Calendar.getInstance().apply { timeInMillis = from }
            // An anchorDay of 0 or less falls back to the source day. Stepping from day 1 and then
            // clamping: from 31 Jan with anchorDay 31 gives 28 Feb in a non-leap year, and from
            // there 31 Mar.
            val day = if (dayOfMonth > 0) dayOfMonth else source.get(Calendar.DAY_OF_MONTH)
            val target = Calendar.getInstance().apply {
                timeInMillis = from
                set(Calendar.DAY_OF_MONTH, 1)
                add(Calendar.MONTH, months)
                val maxDay = getActualMaximum(Calendar.DAY_OF_MONTH)
                set(Calendar.DAY_OF_MONTH, minOf(day, maxDay))
            }
            return target.timeInMillis
        }
    }
}
