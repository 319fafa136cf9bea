/*
 * Snoozes the reminder. It removes the current notification and sets an exact alarm five minutes
 * from now. That alarm sends NotificationReceiver a broadcast with the snooze action, and
 * NotificationReceiver passes the action on to the notification job.
 */
package com.calrera.bdayreminder.receivers

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import com.calrera.bdayreminder.calendar.getNotificationManager
import com.calrera.bdayreminder.calendar.logWarning
import com.calrera.bdayreminder.calendar.newCalendar
import com.calrera.bdayreminder.helpers.AlarmScheduler

/**
 * Snooze the reminder.
 */
class SnoozeReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent?) {
        logWarning("Preparing notification to snooze.")

        // Removes the shown notification posted under id 654321, so it disappears while snoozed.
        ctx.getNotificationManager().cancel(654321)

        val notificationIntent = Intent(ctx, NotificationReceiver::class.java).apply {
            action = "intent::ACTION_SNOOZE"
        }
        // The fixed request code 7007 and the fixed action make repeated snoozes resolve to the
        // same PendingIntent, which FLAG_UPDATE_CURRENT updates instead of adding another.
        val pendingIntent = PendingIntent.getBroadcast(ctx, 7007, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)

        // For example, at 10:00:00 this adds 5 × 60 000 ms, so the alarm is set for 10:05:00.
        val snoozeTime = newCalendar().timeInMillis + 5 * DateUtils.MINUTE_IN_MILLIS // plus 5 minutes
        AlarmScheduler.setExactAlarm(ctx, snoozeTime, pendingIntent)
    }

    companion object
}
