/*
 * Checks the settings screen's preferences against the Context properties the app reads, using
 * openSettings and click from BackupTest.kt in the same package. The checkbox test flips each
 * reminder switch and compares it with its reader. The list test checks summaries before and after
 * a choice. The time test drives a TimePickerDialog, then checks the stored hour and minute and
 * the next alarm scheduled with AlarmManager.
 */
package com.calrera.bdayreminder.ui.settings

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper.getMainLooper
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import com.calrera.bdayreminder.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AlfredSettingsActivityTest {

    /**
     * Finds the preference by its key string in the PreferenceFragment hosted in containerLayout.
     */
    private fun AlfredSettingsActivity.preference(keyRes: Int): Preference =
        (fragmentManager.findFragmentById(R.id.containerLayout) as PreferenceFragment).findPreference(getString(keyRes))

    @Test
    fun eachReminderSwitchStartsAtTheDefaultTheAppReadsAndChangesWhatItReads() {
        val activity = openSettings()
        val switches = mapOf<Int, (Context) -> Boolean>(
            R.string.pref_key_notification_on_event to { it.isEventNotificationOn },
            R.string.pref_key_notification_one_day to { it.isOneDayNotificationOn },
            R.string.pref_key_notification_two_day to { it.isTwoDayNotificationOn },
            R.string.pref_key_notification_seven_day to { it.isSevenDayNotificationOn },
            R.string.pref_key_notification_fourteen_day to { it.isFourteenDayNotificationOn },
            R.string.pref_key_notification_thirty_day to { it.isThirtyDayNotificationOn },
            R.string.pref_key_notification_sound to { it.isNotificationSoundOn },
            R.string.pref_key_notification_led to { it.isNotificationLedOn })
        for ((key, read) in switches) {
            // The app's reader is called before any click. The checkbox must start at that value,
            // and one click must flip what the reader returns.
            val default = read(activity)
            // The key string is the failure message, so a failure names the switch that differed.
            assertEquals(activity.getString(key), default, (activity.preference(key) as CheckBoxPreference).isChecked)
            activity.click(key)
            assertEquals(activity.getString(key), !default, read(activity))
        }
    }

    @Test
    fun listsAndToneShowTheirValueAsSummary() {
        val activity = openSettings()
        val sort = activity.preference(R.string.pref_key_sort_by) as ListPreference
        assertEquals("Days left", sort.summary)
        assertEquals("Western", activity.preference(R.string.pref_key_zodiac_sign).summary)
        // The host has no ringtones to name, so the tone's summary is only bound.
        assertEquals(SummaryUpdateListener, activity.preference(R.string.pref_key_notification_tone).onPreferenceChangeListener)

        // Opening the sort list and clicking item 0 chooses Name, which is stored as sortBy "0".
        activity.click(R.string.pref_key_sort_by)
        val list = ShadowDialog.getLatestDialog() as AlertDialog
        list.listView.performItemClick(null, 0, 0)
        list.dismiss() // posted to the dialog's window, which has none here
        shadowOf(getMainLooper()).idle()
        assertEquals("Name", sort.summary)
        assertEquals("0", activity.sortBy)
    }

    @Test
    fun theReminderTimeIsSetThroughThePicker() {
        val activity = openSettings()
        val time = activity.preference(R.string.pref_key_reminder_time)
        // The default reminder time shows 9:00 in the summary.
        assertTrue(time.summary.toString(), time.summary.contains("9:00"))

        activity.click(R.string.pref_key_reminder_time)
        var picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(7, 45)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf(7, 45), listOf(activity.reminderHour, activity.reminderMinute))
        assertTrue(time.summary.toString(), time.summary.contains("7:45"))
        // The next daily alarm is at the new time, within the coming day.
        val alarm = Calendar.getInstance().apply { timeInMillis = shadowOf(activity.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.triggerAtTime }
        // The alarm's hour and minute match 7:45 in the default zone, and its trigger lies between
        // now and 86,400,000 ms (24 hours) ahead.
        assertEquals(listOf(7, 45), listOf(alarm[Calendar.HOUR_OF_DAY], alarm[Calendar.MINUTE]))
        assertTrue(alarm.timeInMillis - System.currentTimeMillis() in 0..86_400_000)

        activity.click(R.string.pref_key_reminder_time)
        picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(20, 15)
        // Cancelling with the negative button after choosing 20:15 leaves 7:45 in place.
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf(7, 45), listOf(activity.reminderHour, activity.reminderMinute))
    }
}
