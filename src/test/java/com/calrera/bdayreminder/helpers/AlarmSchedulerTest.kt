/*
 * Checks AlarmScheduler.scheduleDailyReminder against Robolectric's shadow AlarmManager. The alarm
 * must be an RTC wakeup that may fire while idle, must target NotificationReceiver, and must fall
 * at the next occurrence of the given hour and minute. ReminderReceiversTest reuses the
 * companion's SETTINGS and assertNear.
 */
package com.calrera.bdayreminder.helpers

import android.app.AlarmManager
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.setPreferenceByRes
import com.calrera.bdayreminder.receivers.NotificationReceiver
import com.calrera.bdayreminder.ui.settings.reminderHour
import com.calrera.bdayreminder.ui.settings.reminderMinute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class AlarmSchedulerTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The list's first start: the daily alarm at the settings' reminder time, the next day once it has passed. */
    @Test
    fun schedulesTheDailyReminderAtTheSettingsTime() {
        // Near midnight an hour ago falls on yesterday. Only the hour and minute reach the
        // scheduler, so at 00:30 the alarm is expected at 23:30 today, which is hourAgo plus one
        // day.
        val hourAgo = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -1) }
        app.setPreferenceByRes(SETTINGS, R.string.key_time_hours_of_day, hourAgo[Calendar.HOUR_OF_DAY])
        app.setPreferenceByRes(SETTINGS, R.string.key_time_minute, hourAgo[Calendar.MINUTE])

        // reminderHour and reminderMinute read back the preferences just written, so the settings
        // round trip is checked as well.
        AlarmScheduler.scheduleDailyReminder(app, app.reminderHour, app.reminderMinute)

        val alarm = scheduledAlarms().single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertTrue(alarm.isAllowWhileIdle)
        assertEquals(NotificationReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // apply moves hourAgo itself forward by one day.
        assertNear(hourAgo.apply { add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis, alarm.triggerAtTime)

        // A time still ahead stays today, and the one PendingIntent replaces the earlier alarm.
        val hourAhead = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1) }
        // Late in the evening an hour ahead is 00:xx tomorrow, which is still the next occurrence
        // of that time.
        AlarmScheduler.scheduleDailyReminder(app, hourAhead[Calendar.HOUR_OF_DAY], hourAhead[Calendar.MINUTE])
        assertNear(hourAhead.timeInMillis, scheduledAlarms().single().triggerAtTime)
    }

    /**
     * Every alarm currently held by the shadow AlarmManager.
     */
    private fun scheduledAlarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    companion object {
        /**
         * The preferences name that the reminder time is written under, shared with
         * ReminderReceiversTest.
         */
        const val SETTINGS = "com.calrera.bdayreminder:PREFERENCE_SETTINGS"

        /** The scheduler keeps the current seconds, so times agree to the minute. */
        fun assertNear(expected: Long, actual: Long) =
            assertTrue("expected ${java.util.Date(expected)}, got ${java.util.Date(actual)}", abs(expected - actual) < 60_000)
    }
}
