/*
 * Drives the HeadacheReminder module, ReminderScheduler, ReminderStore and ReminderBootReceiver
 * through Robolectric's AlarmManager and NotificationManager shadows. A plan is JSON with an items
 * array, and each alarm is matched to its reminder by the id carried as an extra in its
 * PendingIntent. The tests cover syncing, status and cancelling, the fallback when exact alarms
 * are not allowed, a fired alarm posting a notification and moving a repeat on, setting alarms
 * again after boot and clock changes, calendar stepping of repeats, and the permission requests.
 */
package com.seltatro

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import com.seltatro.reminder.ReminderBootReceiver
import com.seltatro.reminder.ReminderItem
import com.seltatro.reminder.ReminderScheduler
import com.seltatro.reminder.ReminderStore
import com.seltatro.specs.NativeHeadacheReminderSpec
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
  private val app = RuntimeEnvironment.getApplication()
  private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
  private val store = ReminderStore(app)
  /**
   * Taken once when the test instance is built, so every time in a test is relative to this same
   * instant; hour and day are in milliseconds.
   */
  private val now = System.currentTimeMillis()
  private val hour = 3_600_000L
  private val day = 24 * hour

  private fun call(block: NativeHeadacheReminderSpec.(RecordingPromise) -> Unit): JSONObject {
    val promise = RecordingPromise()
    module<NativeHeadacheReminderSpec>("HeadacheReminder").block(promise)
    return JSONObject(promise.value as String)
  }

  /**
   * Every item has the same kind and title and a body ending in its id, which the notification
   * test reads back.
   */
  private fun item(id: String, at: Long, repeat: String = "none") =
    ReminderItem(id, "medication", at, "服药提醒", "记得服药 $id", repeat, 0L, 0L, 0)

  /**
   * Wraps the items, each through toJson, in the {"items": [...]} form that syncSchedule takes.
   */
  private fun plan(vararg items: ReminderItem) =
    JSONObject().put("items", JSONArray(items.map { it.toJson() })).toString()

  /**
   * Returns the one alarm whose intent carries this id under EXTRA_ID; null when none does, and
   * singleOrNull also gives null if two alarms carry the same id.
   */
  private fun alarmFor(id: String) =
    alarms.scheduledAlarms.singleOrNull { shadowOf(it.operation).savedIntent.getStringExtra(ReminderScheduler.EXTRA_ID) == id }

  /**
   * Steps by calendar days rather than by 24 hours, so across a daylight-saving change the result
   * differs from at + days * day.
   */
  private fun plusDays(at: Long, days: Int) =
    Calendar.getInstance().apply { timeInMillis = at; add(Calendar.DAY_OF_MONTH, days) }.timeInMillis

  /**
   * 20:00 local time in a fixed year; month is a 0-based Calendar constant, and clear() zeroes
   * seconds and milliseconds so results compare exactly.
   */
  private fun at(month: Int, dayOfMonth: Int) =
    Calendar.getInstance().apply { clear(); set(2027, month, dayOfMonth, 20, 0) }.timeInMillis

  @Test
  fun syncSetsAlarmsForFutureItemsReportsStatusAndCancelsAll() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    // Four items: a one-shot in an hour, a daily in two hours, a one-shot an hour past, and one
    // with an empty id. The past and empty-id items give 2 scheduled, yet only 1 counts as
    // skipped.
    val items = plan(item("once", now + hour), item("daily", now + 2 * hour, "daily"), item("past", now - hour), item("", now + hour))
    val result = call { syncSchedule(items, it) }
    assertEquals(2, result.getInt("scheduled"))
    assertEquals(1, result.getInt("skipped"))
    assertTrue(result.getBoolean("exactAlarmAllowed"))
    assertTrue(result.getBoolean("notificationsAllowed"))
    // The one-shot fires at its stored time unchanged.
    assertEquals(now + hour, alarmFor("once")!!.triggerAtMs)
    // With exact alarms allowed, the daily reminder is set as an alarm clock, which carries
    // alarmClockInfo.
    assertNotNull(alarmFor("daily")!!.alarmClockInfo)
    assertNull(alarmFor("past"))

    val status = call { getStatus(it) }
    // Status reports 3 here while sync set 2 alarms, so the two counts are not the same measure.
    assertEquals(3, status.getInt("scheduled"))
    assertTrue(status.getBoolean("exactAlarmAllowed"))
    assertTrue(status.getBoolean("notificationsAllowed"))

    val promise = RecordingPromise()
    // The cancelAll promise isn't read; the effect is checked through the alarm shadow and a
    // status of 0.
    module<NativeHeadacheReminderSpec>("HeadacheReminder").cancelAll(promise)
    assertTrue(alarms.scheduledAlarms.isEmpty())
    assertEquals(0, call { getStatus(it) }.getInt("scheduled"))
  }

  @Test
  fun withoutExactAlarmsSyncFallsBackAndBadJsonRejects() {
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    assertFalse(call { syncSchedule(plan(item("once", now + hour)), it) }.getBoolean("exactAlarmAllowed"))
    // Without exact-alarm permission, the same reminder is set with no alarmClockInfo but still
    // allowed to fire while idle.
    assertNull(alarmFor("once")!!.alarmClockInfo)
    assertTrue(alarmFor("once")!!.isAllowWhileIdle)

    val promise = RecordingPromise()
    // Malformed JSON rejects with E_SYNC_FAILED rather than resolving with zero counts.
    module<NativeHeadacheReminderSpec>("HeadacheReminder").syncSchedule("{items:", promise)
    assertEquals("E_SYNC_FAILED", promise.code)
  }

  @Test
  fun firedAlarmNotifiesAndSchedulesTheNextRepeatOnce() {
    call { syncSchedule(plan(item("daily", now + hour, "daily"), item("once", now + 2 * hour)), it) }
    val fired = alarmFor("daily")!!.operation!!
    fired.send()
    // send() alone doesn't run the receiver here; idling the main looper lets the delivery run.
    ShadowLooper.idleMainLooper()

    val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    assertEquals("headache_reminders", notification.channelId)
    assertEquals("服药提醒", notification.extras.getString("android.title"))
    assertEquals("记得服药 daily", notification.extras.getString("android.text"))
    assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    // The daily reminder moves one calendar day on from its own trigger time, not from when it
    // fired.
    val next = plusDays(now + hour, 1)
    assertEquals(next, alarmFor("daily")!!.triggerAtMs)

    // A second delivery within 60 s changes nothing.
    fired.send()
    ShadowLooper.idleMainLooper()
    // The stored trigger is still next, so the repeat delivery neither advanced the reminder nor
    // added one.
    assertEquals(next, store.load().single { it.id == "daily" }.triggerAt)

    alarmFor("once")!!.operation!!.send()
    ShadowLooper.idleMainLooper()
    // A fired one-shot is removed from the store, while the daily reminder stays.
    assertEquals(listOf("daily"), store.load().map { it.id })
  }

  @Test
  fun bootAndClockChangesSetEveryStoredReminderAgain() {
    // Stored: a one-shot a day ahead, a daily due in an hour, a daily an hour overdue and a
    // one-shot an hour overdue; three alarms are expected, the overdue daily moved a day on.
    val stored = listOf(item("once", now + day), item("today", now + hour, "daily"), item("passed", now - hour, "daily"), item("gone", now - hour))
    val actions = listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED)
    for (action in actions) {
      // Each round starts with no alarms and the same stored list, so each action is judged on its
      // own.
      ReminderScheduler(app).cancelAll()
      store.save(stored)
      app.sendBroadcast(Intent(action))
      // The rescheduling isn't done when sendBroadcast returns, so the test idles the main looper
      // and polls every 10 ms, for up to 10 s, until three alarms exist.
      val deadline = System.currentTimeMillis() + 10_000
      while (alarms.scheduledAlarms.size < 3 && System.currentTimeMillis() < deadline) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
      }
      // The action is the assertion message, so a failure names the broadcast that caused it.
      assertEquals(action, now + day, alarmFor("once")?.triggerAtMs)
      assertEquals(action, now + hour, alarmFor("today")?.triggerAtMs)
      assertEquals(action, plusDays(now - hour, 1), alarmFor("passed")?.triggerAtMs)
      assertNull(action, alarmFor("gone"))
    }

    ReminderScheduler(app).cancelAll()
    store.save(stored)
    // An unrelated action, given straight to onReceive, must set nothing; the 100 ms sleep gives
    // any work off the main thread time to show.
    ReminderBootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
    Thread.sleep(100)
    assertTrue(alarms.scheduledAlarms.isEmpty())
  }

  @Test
  fun repeatsStepByCalendarAndDeliveriesAfterSixtySecondsCount() {
    val scheduler = ReminderScheduler(app)
    val jan31 = at(Calendar.JANUARY, 31)
    // A monthly reminder anchored on the 31st: it steps to the 28th of February, the month's last
    // day, then back to the 31st of March, because the anchor, not the clamped day, picks the next
    // date.
    val monthly = item("monthly", jan31, "monthly").copy(anchorDay = 31)
    val feb28 = scheduler.nextTrigger(monthly, jan31)!!
    assertEquals(at(Calendar.FEBRUARY, 28), feb28)
    assertEquals(at(Calendar.MARCH, 31), scheduler.nextTrigger(monthly.copy(triggerAt = feb28), feb28))
    // Weekly is seven calendar days on, and a non-repeating item has no next trigger.
    assertEquals(plusDays(jan31, 7), scheduler.nextTrigger(item("weekly", jan31, "weekly"), jan31))
    assertNull(scheduler.nextTrigger(item("once", jan31), jan31))

    val daily = item("daily", now + hour, "daily")
    store.save(listOf(daily))
    // The first onFired moves the daily reminder one day on. The second call, 61 s later and given
    // the item as stored after the first, counts as a new delivery and moves it again, to two days
    // after the original trigger.
    scheduler.onFired(daily, now)
    scheduler.onFired(store.load().single(), now + 61_000)
    assertEquals(plusDays(now + hour, 2), store.load().single().triggerAt)
  }

  @Test
  fun permissionsAreAskedThroughTheActivity() {
    val reminder = module<NativeHeadacheReminderSpec>("HeadacheReminder")
    val noActivity = RecordingPromise()
    reminder.requestNotificationPermission(noActivity)
    // With no activity attached, the request rejects instead of waiting for a result.
    assertEquals("E_NO_ACTIVITY", noActivity.code)

    Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
      val activity = controller.get()
      val asked = RecordingPromise()
      reminder.requestNotificationPermission(asked)
      // The module asks through the activity; the grant is fed back by hand through
      // onRequestPermissionsResult, which settles the promise with granted and asked.
      val request = shadowOf(activity).lastRequestedPermission
      assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
      assertEquals("{\"granted\":true,\"asked\":true}", asked.value)

      ShadowAlarmManager.setCanScheduleExactAlarms(false)
      // When exact alarms are not allowed, the module opens this package's exact-alarm settings
      // page and reports opened; once allowed, it reports opened false.
      assertTrue(call { requestExactAlarmPermission(it) }.getBoolean("opened"))
      val settings = shadowOf(app).nextStartedActivity
      assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.action)
      assertEquals("package:com.seltatro", settings.dataString)
      ShadowAlarmManager.setCanScheduleExactAlarms(true)
      assertFalse(call { requestExactAlarmPermission(it) }.getBoolean("opened"))
    }
  }
}
