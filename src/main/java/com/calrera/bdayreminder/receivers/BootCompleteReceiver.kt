/*
 * Re-creates the daily reminder alarm when the device reports a finished boot, using the reminder
 * hour and minute read from the context's settings, and then records in SettingsStore that the
 * alarm is set.
 */
package com.calrera.bdayreminder.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.calrera.bdayreminder.calendar.logError
import com.calrera.bdayreminder.helpers.AlarmScheduler
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.ui.settings.reminderHour
import com.calrera.bdayreminder.ui.settings.reminderMinute

/**
 * Receive device boot complete action.
 */
class BootCompleteReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent?) {
        logError("Action received: ${intent?.action}")

        val hour = ctx.reminderHour
        val minute = ctx.reminderMinute

        // The current reminder is cancelled first, so the daily reminder scheduled next is the
        // only one left.
        AlarmScheduler.cancelReminder(ctx)
        AlarmScheduler.scheduleDailyReminder(ctx, hour, minute)
        SettingsStore.setAlarmSet(ctx, true)
    }
}
