/*
 * Checks the Context setting accessors and SettingsStore under Robolectric. It covers the reminder
 * switches and the sort and zodiac choices kept in the default preferences, and the reminder time
 * kept in a separate named file. It also covers the import flag for each source, the Facebook user
 * profile and the ids given to new event types. The first test reads the defaults before it
 * writes, so its asserts must stay in that order.
 */
package com.calrera.bdayreminder.helpers

import android.preference.PreferenceManager
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.setPreferenceByRes
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.sync.SyncType
import com.calrera.bdayreminder.ui.settings.isEventNotificationOn
import com.calrera.bdayreminder.ui.settings.isFourteenDayNotificationOn
import com.calrera.bdayreminder.ui.settings.isNotificationLedOn
import com.calrera.bdayreminder.ui.settings.isNotificationSoundOn
import com.calrera.bdayreminder.ui.settings.isOneDayNotificationOn
import com.calrera.bdayreminder.ui.settings.isSevenDayNotificationOn
import com.calrera.bdayreminder.ui.settings.isThirtyDayNotificationOn
import com.calrera.bdayreminder.ui.settings.isTwoDayNotificationOn
import com.calrera.bdayreminder.ui.settings.reminderHour
import com.calrera.bdayreminder.ui.settings.reminderMinute
import com.calrera.bdayreminder.ui.settings.sortBy
import com.calrera.bdayreminder.ui.settings.zodiacDisplay
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * The flags in order: on the day, one, two, seven, fourteen and thirty days before, then sound
     * and LED.
     */
    private fun reminders() = listOf(ctx.isEventNotificationOn, ctx.isOneDayNotificationOn, ctx.isTwoDayNotificationOn,
        ctx.isSevenDayNotificationOn, ctx.isFourteenDayNotificationOn, ctx.isThirtyDayNotificationOn, ctx.isNotificationSoundOn, ctx.isNotificationLedOn)

    @Test
    fun remindersSortAndZodiacHaveDefaultsAndFollowChanges() {
        // By default the on-day and one-day reminders, sound and LED are on, and the rest are off.
        assertEquals(listOf(true, true, false, false, false, false, true, true), reminders())
        // Sort and zodiac come back as String values, while the reminder time defaults to 9:00 as
        // Int values.
        assertEquals(listOf<Any>("2", "1", 9, 0), listOf(ctx.sortBy, ctx.zodiacDisplay, ctx.reminderHour, ctx.reminderMinute))
        // commit writes at once, so the reads below already see the new values.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
            .putBoolean(ctx.getString(R.string.pref_key_notification_on_event), false)
            .putBoolean(ctx.getString(R.string.pref_key_notification_thirty_day), true)
            .putString(ctx.getString(R.string.pref_key_sort_by), "0")
            .putString(ctx.getString(R.string.pref_key_zodiac_sign), "0").commit()
        // The reminder time lives in the named settings file, not in the default preferences.
        ctx.setPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_SETTINGS", R.string.key_time_hours_of_day, 20)
        ctx.setPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_SETTINGS", R.string.key_time_minute, 45)
        // Only the on-day and thirty-day switches changed.
        assertEquals(listOf(false, true, false, false, false, true, true, true), reminders())
        assertEquals(listOf<Any>("0", "0", 20, 45), listOf(ctx.sortBy, ctx.zodiacDisplay, ctx.reminderHour, ctx.reminderMinute))
    }

    @Test
    fun importFlagsAreKeptPerSource() {
        SettingsStore.setContactImportEnabled(ctx, SyncType.FACEBOOK, true)
        // Turning on Facebook leaves the other two sources off.
        assertEquals(listOf(false, true, false), SyncType.values().map { SettingsStore.isContactImportEnabled(ctx, it) })
        assertEquals(listOf(false, true, false), listOf(SettingsStore.isPhoneImportEnabled(ctx), SettingsStore.isFacebookImportEnabled(ctx), SettingsStore.isGoogleImportEnabled(ctx)))
    }

    @Test
    fun savesAndReadsTheUserProfile() {
        // With no user saved, each field maps to an empty string rather than being left out.
        assertEquals(mapOf(Person2.nameField to "", Person2.birthdayField to "", Person2.photoField to ""), SettingsStore.getUserInfo(ctx))
        SettingsStore.saveFacebookUser(ctx, "100042", "Ann Lee", "file:///pic.jpg", "07 March")
        // The id passed to saveFacebookUser does not appear among the fields that getUserInfo
        // returns.
        assertEquals(mapOf(Person2.nameField to "Ann Lee", Person2.birthdayField to "07 March", Person2.photoField to "file:///pic.jpg"), SettingsStore.getUserInfo(ctx))
    }

    @Test
    fun newEventTypesGetIncreasingIds() {
        // Each new type gets the next id, starting at 1001.
        assertEquals(listOf(1001, 1002), listOf(SettingsStore.createEvent(ctx, "Wedding").type, SettingsStore.createEvent(ctx, "Graduation").type))
    }
}
