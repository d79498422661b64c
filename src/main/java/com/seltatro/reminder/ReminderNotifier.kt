/*
 * Posts a reminder's notification on a single high-importance channel. notify makes sure the
 * channel exists, then returns false without posting when notifications are disabled or posting
 * throws SecurityException. Otherwise it posts a notification whose tap opens MainActivity with a
 * URI for that reminder. The value from ReminderScheduler.requestCodeOf serves as both the
 * PendingIntent request code and the notification id, so a later firing of the same reminder
 * replaces its earlier notification and tap intent.
 */
package com.seltatro.reminder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.seltatro.MainActivity

/**
 * 通知 + 通知渠道。
 */
class ReminderNotifier(private val context: Context) {

  companion object {
    const val CHANNEL_ID = "headache_reminders"
  }

  fun ensureChannel() {
    // Channels exist only from Android 8 (O); older versions rely on the builder's setPriority
    // instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
      ?: return
    val channel = NotificationChannel(
      CHANNEL_ID,
      "用药与回顾提醒",
      NotificationManager.IMPORTANCE_HIGH
    ).apply {
      description = "按你设定的时刻提醒服药、记录与回顾。只陈述时间事实。"
      enableVibration(true)
      setShowBadge(true)
    }
    // Calling this again with the same id keeps the user's existing settings for the channel, so
    // it can run before every notification.
    manager.createNotificationChannel(channel)
  }

  fun notify(item: ReminderItem): Boolean {
    ensureChannel()
    val manager = NotificationManagerCompat.from(context)
    if (!manager.areNotificationsEnabled()) return false

    val tapIntent = Intent(context, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
      // The data URI carries the item id to the activity, and because intent matching includes
      // data, it also keeps different reminders' tap intents distinct.
      data = Uri.parse("headache://reminder/${item.id}")
    }
    // Apps targeting Android 12+ must declare mutability; UPDATE_CURRENT refreshes an existing
    // PendingIntent that has the same request code and intent.
    val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    val contentIntent = PendingIntent.getActivity(
      context,
      ReminderScheduler.requestCodeOf(item.id),
      tapIntent,
      pendingFlags
    )

    val notification = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle(item.title)
      .setContentText(item.body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(item.body))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setAutoCancel(true)
      .setContentIntent(contentIntent)
      .build()

    return try {
      // Returning true means the post was accepted, not that the user saw it; the earlier
      // areNotificationsEnabled check covers the app-level switch.
      manager.notify(ReminderScheduler.requestCodeOf(item.id), notification)
      true
    } catch (security: SecurityException) {
      // POST_NOTIFICATIONS 尚未授予（Android 13+）时返回 false。
      false
    }
  }
}
