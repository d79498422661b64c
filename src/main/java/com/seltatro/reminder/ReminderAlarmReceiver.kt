/*
 * Handles a fired reminder alarm: it finds the stored item by the id extra, shows its
 * notification, then reports the firing to the scheduler; a wrong action or an unknown id ends
 * silently.
 */
package com.seltatro.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderAlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != ReminderScheduler.ACTION_REMIND) return
    val id = intent.getStringExtra(ReminderScheduler.EXTRA_ID) ?: return
    val store = ReminderStore(context)
    val item = store.load().firstOrNull { it.id == id } ?: return
    ReminderNotifier(context).notify(item)
    ReminderScheduler(context).onFired(item)
  }
}
