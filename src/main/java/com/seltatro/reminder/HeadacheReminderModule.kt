/*
 * Bridges JS calls to the native reminder code. Each method parses or builds a JSON string, uses a
 * fresh ReminderScheduler for the work, resolves the promise with a JSON string, and rejects with
 * its own error code if anything throws. syncSchedule turns the "items" array into ReminderItem
 * objects and reports the scheduler's counts together with the current permission state; getStatus
 * reports the same fields without changing any schedule. The two permission methods branch on API
 * level, and the notification request keeps per-instance state so the system dialog is shown at
 * most once per module instance.
 */
package com.seltatro.reminder

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.seltatro.specs.NativeHeadacheReminderSpec
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * 头痛日记本地提醒模块。
 *
 * 通过 codegen 生成的 NativeHeadacheReminderSpec 接收 JS 端调用，转交
 * ReminderScheduler 调度提醒，并负责 Android 13+ 通知权限请求。
 */
@ReactModule(name = HeadacheReminderModule.MODULE_NAME)
class HeadacheReminderModule(reactContext: ReactApplicationContext) :
  NativeHeadacheReminderSpec(reactContext) {

  /**
   * Set before the dialog is shown and never cleared, so a later call on this instance that still
   * finds the permission denied resolves {granted:false, asked:true} instead of prompting again.
   */
  private var notificationPermissionAsked = false
  // 权限回调中用 CAS 确保每个 promise 只 settle 一次。
  private val notificationPromiseSettled = AtomicBoolean(false)

  companion object {
    const val MODULE_NAME = "HeadacheReminder"
    // The callback ignores results that carry any other request code and returns false for them.
    private const val REQUEST_CODE_NOTIFICATION = 900101
  }

  /** 同步日程：传入 {"items": [{id, kind, triggerAt, title, body, repeat, anchorAt, intervalMs, anchorDay}]} */
  override fun syncSchedule(planJson: String, promise: Promise) {
    try {
      val payload = JSONObject(planJson)
      // A missing or non-array "items" value becomes an empty list, which still goes through sync
      // like any other list.
      val items = payload.optJSONArray("items") ?: JSONArray()
      val parsed = ArrayList<ReminderItem>()
      for (index in 0 until items.length()) {
        // Non-object entries are skipped, and fromJson drops entries with no id, so [{"id":"a"},
        // 5, {"title":"x"}] yields exactly one parsed item.
        val entry = items.optJSONObject(index) ?: continue
        ReminderItem.fromJson(entry)?.let { parsed.add(it) }
      }
      val result = ReminderScheduler(reactApplicationContext).sync(parsed)
      // notificationsAllowed is read fresh here rather than taken from the scheduler's result.
      promise.resolve(
        JSONObject()
          .put("scheduled", result.scheduled)
          .put("skipped", result.skipped)
          .put("exactAlarmAllowed", result.exactAlarmAllowed)
          .put("notificationsAllowed", notificationsAllowed())
          .toString()
      )
    } catch (error: Exception) {
      // Any exception, including a JSONException from malformed planJson, ends in a rejection; a
      // fixed text is used when the exception has no message.
      promise.reject("E_SYNC_FAILED", error.message ?: "同步提醒日程失败", error)
    }
  }

  override fun cancelAll(promise: Promise) {
    try {
      ReminderScheduler(reactApplicationContext).cancelAll()
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("E_CANCEL_FAILED", error.message ?: "取消提醒失败", error)
    }
  }

  override fun getStatus(promise: Promise) {
    try {
      // Only reads counts and permission state; nothing is scheduled or cancelled.
      val scheduler = ReminderScheduler(reactApplicationContext)
      promise.resolve(
        JSONObject()
          .put("scheduled", scheduler.scheduledCount())
          .put("exactAlarmAllowed", scheduler.canScheduleExactAlarms())
          .put("notificationsAllowed", notificationsAllowed())
          .toString()
      )
    } catch (error: Exception) {
      promise.reject("E_STATUS_FAILED", error.message ?: "读取提醒状态失败", error)
    }
  }

  /** 仅 Android 13+ 需要 POST_NOTIFICATIONS，更低版本直接返回已授权。 */
  override fun requestNotificationPermission(promise: Promise) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        promise.resolve(JSONObject().put("granted", true).put("asked", false).toString())
        return
      }
      val permission = Manifest.permission.POST_NOTIFICATIONS
      val granted = ContextCompat.checkSelfPermission(reactApplicationContext, permission) ==
        PackageManager.PERMISSION_GRANTED
      if (granted) {
        promise.resolve(JSONObject().put("granted", true).put("asked", false).toString())
        return
      }
      // A null activity also fails the PermissionAwareActivity check, so a backgrounded app
      // rejects instead of resolving.
      val activity = reactApplicationContext.currentActivity
      if (activity !is PermissionAwareActivity) {
        // 当前没有可用界面，无法弹出系统权限框。
        promise.reject("E_NO_ACTIVITY", "当前没有可用的界面，无法请求通知权限。请回到 App 后再试一次。")
        return
      }
      if (notificationPermissionAsked) {
        // 已经询问过且仍未授权：不再弹系统框。
        promise.resolve(JSONObject().put("granted", false).put("asked", true).toString())
        return
      }
      notificationPermissionAsked = true
      // Cleared for the new promise; the CAS in the callback then lets only the first matching
      // result resolve it.
      notificationPromiseSettled.set(false)
      activity.requestPermissions(
        arrayOf(permission),
        REQUEST_CODE_NOTIFICATION
      ) { requestCode, _, grantResults ->
        if (requestCode != REQUEST_CODE_NOTIFICATION) return@requestPermissions false
        // An empty grantResults array, which Android delivers when the request is cancelled,
        // counts as denied.
        val result = grantResults.isNotEmpty() &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED
        // CAS：确保只 settle 一次。
        if (notificationPromiseSettled.compareAndSet(false, true)) {
          promise.resolve(JSONObject().put("granted", result).put("asked", true).toString())
        }
        true
      }
    } catch (error: Exception) {
      promise.reject("E_PERMISSION_FAILED", error.message ?: "请求通知权限失败", error)
    }
  }

  override fun requestExactAlarmPermission(promise: Promise) {
    try {
      // Below Android 12 (S) there is no exact-alarm settings screen to open.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        promise.resolve(JSONObject().put("opened", false).toString())
        return
      }
      val alarmManager = reactApplicationContext.getSystemService(AlarmManager::class.java)
      // The same "opened":false result covers both an unavailable AlarmManager and exact alarms
      // that are already allowed.
      if (alarmManager == null || alarmManager.canScheduleExactAlarms()) {
        promise.resolve(JSONObject().put("opened", false).toString())
        return
      }
      // NEW_TASK is required because the application context, not an Activity, starts the screen;
      // the "package:" URI opens this app's own entry.
      val intent = Intent(
        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
        Uri.parse("package:${reactApplicationContext.packageName}")
      ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(intent)
      // "opened":true only means the settings screen was launched; whether access was then granted
      // has to be checked afterwards, for example through getStatus.
      promise.resolve(JSONObject().put("opened", true).toString())
    } catch (error: Exception) {
      promise.reject("E_EXACT_ALARM_FAILED", error.message ?: "打开精确闹钟设置失败", error)
    }
  }

  private fun notificationsAllowed(): Boolean =
    NotificationManagerCompat.from(reactApplicationContext).areNotificationsEnabled()
}
