package com.calrera.bdayreminder.helpers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.calrera.bdayreminder.calendar.getAlarmManager
import com.calrera.bdayreminder.calendar.logWarning
import com.calrera.bdayreminder.calendar.newCalendar
import com.calrera.bdayreminder.receivers.NotificationReceiver
import com.calrera.bdayreminder.ui.settings.reminderHour
import com.calrera.bdayreminder.ui.settings.reminderMinute
import java.util.Calendar

/**
 * Drives the reminder as a chain of one-shot alarms that all use one PendingIntent, so each new
 * schedule replaces the previous one.
 */
object AlarmScheduler {
    /**
     * Sets the alarm for daily reminder.
     *
     * @param hour   Hour of the day when reminder should be shown.
     * @param minute Minute of the selected hour.
     */
    fun scheduleDailyReminder(ctx: Context, hour: Int, minute: Int) {
        logWarning("Setting alarm for $hour:$minute everyday.")

        val calendar = newCalendar()
        // get current time
        val currentTime = calendar.timeInMillis

        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)

        // Example: at 14:30 with a 09:00 reminder, this time is earlier than now, so the alarm
        // moves to 09:00 the next day.
        var selectedMillis = calendar.timeInMillis

        // Run alarm from the next day if time already passed.
        if (selectedMillis < currentTime) {
            // Add one day to get the next day.
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            selectedMillis = calendar.timeInMillis
        }

        setExactAlarm(ctx, selectedMillis, getAlarmIntent(ctx))
    }

    /**
     * Sets the alarm for next day.
     */
    fun rescheduleForNextDay(ctx: Context) {
        logWarning("Rescheduling reminder for next day.")

        // Unlike scheduleDailyReminder, this always adds a day, so it suits a call made once
        // today's alarm has fired.
        val hour = ctx.reminderHour
        val minute = ctx.reminderMinute

        val calendar = newCalendar()
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        // Add one day
        calendar.add(Calendar.DAY_OF_MONTH, 1)

        setExactAlarm(ctx, calendar.timeInMillis, getAlarmIntent(ctx))
    }

    /**
     * Cancels the alarm.
     */
    fun cancelReminder(ctx: Context) {
        // Disable alarm
        ctx.getAlarmManager().cancel(getAlarmIntent(ctx))
    }

    /**
     * The fixed request code and identical intent make cancel match the scheduled alarm.
     * FLAG_UPDATE_CURRENT reuses the existing PendingIntent rather than creating a second one.
     */
    private fun getAlarmIntent(context: Context): PendingIntent {
        val intent = Intent(context, NotificationReceiver::class.java)
        return PendingIntent.getBroadcast(
            context,
            2222,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Uses the strongest exact API per SDK: from M it fires even in Doze, from KitKat it uses
     * setExact, and on older versions plain set is already exact.
     */
    fun setExactAlarm(ctx: Context, triggerAt: Long, operation: PendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ctx.getAlarmManager()
                .setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            ctx.getAlarmManager().setExact(AlarmManager.RTC_WAKEUP, triggerAt, operation)
        else
            ctx.getAlarmManager().set(AlarmManager.RTC_WAKEUP, triggerAt, operation)
    }
}
