/*
 * Ignores every other action, so only these four broadcasts trigger rescheduling.
 */
package com.seltatro.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 开机、应用更新或系统时间/时区变更后，依据本地保存的提醒重新调度全部闹钟。
 */
class ReminderBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val action = intent.action ?: return
    val relevant = action == Intent.ACTION_BOOT_COMPLETED ||
      action == Intent.ACTION_MY_PACKAGE_REPLACED ||
      action == Intent.ACTION_TIME_CHANGED ||
      action == Intent.ACTION_TIMEZONE_CHANGED
    if (!relevant) return
    // goAsync keeps the broadcast alive while rescheduling runs off the main thread; finish in
    // finally releases it even when rescheduling throws, and that exception is swallowed.
    val pendingResult = goAsync()
    val appContext = context.applicationContext
    Thread {
      try {
        ReminderScheduler(appContext).rescheduleAll()
      } catch (_: Exception) {
      } finally {
        pendingResult.finish()
      }
    }.start()
  }
}
