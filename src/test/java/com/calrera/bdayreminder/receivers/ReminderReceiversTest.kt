/*
 * Drives the reminder chain from alarm to notification. The daily alarm fires
 * NotificationReceiver, which sets the next day's alarm and enqueues NotificationJobIntent through
 * JobScheduler. The snooze action on today's notification cancels it and sets an alarm five
 * minutes later, and a boot broadcast sets the daily alarm again. setUp calls storeEvents with no
 * events, resets JobIntentService's static enqueuer map and fixes the reminder time at 7:30, so
 * every test starts from the same state.
 */
package com.calrera.bdayreminder.receivers

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper.getMainLooper
import android.support.v4.app.JobIntentService
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.setPreferenceByRes
import com.calrera.bdayreminder.helpers.AlarmScheduler
import com.calrera.bdayreminder.helpers.AlarmSchedulerTest.Companion.SETTINGS
import com.calrera.bdayreminder.helpers.AlarmSchedulerTest.Companion.assertNear
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.services.NotificationJobIntent
import com.calrera.bdayreminder.services.TODAY_ID
import com.calrera.bdayreminder.services.UPCOMING_ID
import com.calrera.bdayreminder.services.event
import com.calrera.bdayreminder.services.posted
import com.calrera.bdayreminder.services.runNotificationJob
import com.calrera.bdayreminder.services.storeEvents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReminderReceiversTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        storeEvents()
        // JobIntentService keeps its enqueuer, and the JobScheduler of an earlier test's app, in a static map.
        JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        app.setPreferenceByRes(SETTINGS, R.string.key_time_hours_of_day, 7)
        app.setPreferenceByRes(SETTINGS, R.string.key_time_minute, 30)
    }

    @Test
    fun alarmSchedulesTheNextDayAndEnqueuesTheNotificationJob() {
        AlarmScheduler.scheduleDailyReminder(app, 7, 30)

        // Sending the PendingIntent acts as the alarm firing, and idling lets the receiver run.
        scheduledAlarms().single().operation!!.send()
        shadowOf(getMainLooper()).idle()

        // The test expects tomorrow's 7:30 at whatever hour it runs.
        val tomorrow = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 7); set(Calendar.MINUTE, 30); add(Calendar.DAY_OF_MONTH, 1) }
        assertNear(tomorrow.timeInMillis, scheduledAlarms().single().triggerAtTime)
        // Exactly one job is pending, so the alarm enqueued the notification work just once.
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(1001, job.id)
        assertEquals(NotificationJobIntent::class.java.name, job.service.className)
    }

    @Test
    fun snoozeCancelsTodaysNotificationAndBringsItBackFiveMinutesLater() {
        storeEvents(event("e1", "Anna", "Birthday", 0), event("e2", "Ben", "Birthday", 1))
        runNotificationJob()
        // The second action of today's notification is the snooze.
        val snooze = posted(TODAY_ID)!!.actions[1].actionIntent

        snooze.send()
        shadowOf(getMainLooper()).idle()

        assertNull(posted(TODAY_ID))
        val alarm = scheduledAlarms().single()
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(NotificationReceiver::class.java.name, intent.component!!.className)
        assertEquals("intent::ACTION_SNOOZE", intent.action)
        // The new alarm must fall within ten seconds of five minutes from now.
        assertTrue(Math.abs(System.currentTimeMillis() + 5 * 60_000 - alarm.triggerAtTime) < 10_000)

        // The snooze alarm's run (upcoming one dismissed first) brings today's back, not the upcoming one.
        app.getSystemService(NotificationManager::class.java)!!.cancel(UPCOMING_ID)
        // Runs the job as the snooze alarm's intent would start it.
        runNotificationJob(Intent().setAction("intent::ACTION_SNOOZE"))
        assertNotNull(posted(TODAY_ID))
        assertNull(posted(UPCOMING_ID))
    }

    @Test
    fun bootSchedulesTheDailyAlarmAgain() {
        // Idling lets the receiver handle the boot broadcast before the checks.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(getMainLooper()).idle()

        val alarm = scheduledAlarms().single()
        assertEquals(NotificationReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        // The hour and minute come from the 7:30 written in setUp.
        assertEquals(listOf(7, 30), listOf(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE]))
        // The alarm is in the future and no more than one day away.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() && alarm.triggerAtTime - System.currentTimeMillis() <= 86_400_000)
        // The scheduler also records that the alarm is set.
        assertTrue(SettingsStore.isAlarmSet(app))
    }

    private fun scheduledAlarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
}
