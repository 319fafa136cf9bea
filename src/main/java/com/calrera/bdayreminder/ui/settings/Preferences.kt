/*
 * Exposes the user's reminder settings as Context extension properties, each read fresh on every
 * access with its own fallback default, plus two locale helpers. Notification switches, tone, sort
 * order and zodiac values come from getDefaultPreference keyed by string resources, while the
 * reminder time comes from the named PREFERENCE_SETTINGS store through getPreferenceByRes.
 */
package com.calrera.bdayreminder.ui.settings

import android.content.Context
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getDefaultPreference
import com.calrera.bdayreminder.calendar.getPreferenceByRes
import java.util.Locale

val Context.isEventNotificationOn: Boolean
    get() = getDefaultPreference(R.string.pref_key_notification_on_event, true)

val Context.isOneDayNotificationOn: Boolean
    get() = getDefaultPreference(R.string.pref_key_notification_one_day, true)

val Context.isTwoDayNotificationOn: Boolean
    get() = getDefaultPreference(R.string.pref_key_notification_two_day, false)

val Context.isSevenDayNotificationOn: Boolean
    get() = getDefaultPreference(R.string.pref_key_notification_seven_day, false)

val Context.isFourteenDayNotificationOn: Boolean
    get() = getDefaultPreference(R.string.pref_key_notification_fourteen_day, false)

val Context.isThirtyDayNotificationOn: Boolean
    get() = getDefaultPreference(R.string.pref_key_notification_thirty_day, false)

val Context.isNotificationSoundOn: Boolean
    get() = getDefaultPreference(R.string.pref_key_notification_sound, true)

/**
 * Reads the same key with the same default as isNotificationSoundOn, so the two always return the
 * same value.
 */
val Context.isNotificationSoundEnabled: Boolean
    get() = getDefaultPreference(R.string.pref_key_notification_sound, true)

val Context.isNotificationLedOn: Boolean
    get() = getDefaultPreference(R.string.pref_key_notification_led, true)

val Context.notificationTone: String
    get() = getDefaultPreference(R.string.pref_key_notification_tone, getDefaultNotificationTone().toString())

fun getDefaultNotificationTone(): android.net.Uri {
    return android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)
}

val Context.reminderHour: Int
    get() = getPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_SETTINGS", R.string.key_time_hours_of_day, 9)

val Context.reminderMinute: Int
    get() = getPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_SETTINGS", R.string.key_time_minute, 0)

val Context.sortBy: String
    get() = getDefaultPreference(R.string.pref_key_sort_by, "2")

val Context.zodiacDisplay: String
    get() = getDefaultPreference(R.string.pref_key_zodiac_sign, "1")

/**
 * Stays fixed whatever the device settings are, unlike getAppLocale.
 */
fun getUsLocale(): Locale {
    return Locale.US
}

/**
 * The device's locale, for text shown to the user (dates stored in the app use getUsLocale).
 */
fun getAppLocale(): Locale {
    return Locale.getDefault()
}
