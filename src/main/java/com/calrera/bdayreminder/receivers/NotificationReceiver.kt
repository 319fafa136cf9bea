/*
 * Handles the scheduled reminder alarm. It first schedules the next day's alarm and then enqueues
 * NotificationJobIntent work to check for and show the notification.
 */
package com.calrera.bdayreminder.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.calrera.bdayreminder.calendar.logError
import com.calrera.bdayreminder.helpers.AlarmScheduler
import com.calrera.bdayreminder.services.NotificationJobIntent

/**
 * Receive system scheduled alarm.
 */
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent?) {
        logError("Start notification intent service to show notification.")
        // schedule again this alarm
        AlarmScheduler.rescheduleForNextDay(ctx)
        NotificationJobIntent.enqueueNotificationCheck(ctx,
                Intent(ctx, NotificationJobIntent::class.java)
                        .apply {
                            // The snooze action is copied only when the incoming broadcast carried
                            // it, so the job can tell a snoozed alarm from a regular daily one.
                            if (intent?.action == "intent::ACTION_SNOOZE") {
                                action = "intent::ACTION_SNOOZE"
                            }
                        })
    }
}
