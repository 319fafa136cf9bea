package com.calrera.bdayreminder.ui.settings

import android.media.RingtoneManager
import android.net.Uri
import android.preference.ListPreference
import android.preference.Preference
import android.preference.RingtonePreference

internal object SummaryUpdateListener : Preference.OnPreferenceChangeListener {

    /**
     * Always returns true, so every change is stored; only the summary shown is adjusted.
     */
    override fun onPreferenceChange(preference: Preference, o: Any): Boolean {
        val stringValue = o.toString()

        when (preference) {
            is ListPreference -> {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                val index = preference.findIndexOfValue(stringValue)

                // Set the summary to reflect the new value.
                val summary = if (index >= 0) preference.entries[index] else null
                AlfredSettingsActivity.logSummary(AlfredSettingsActivity.summaryTag, preference, summary.toString())
                preference.summary = summary
            }
            is RingtonePreference -> {
                // Empty values fall back to the default notification tone.
                val toneValue = if (stringValue.isEmpty()) getDefaultNotificationTone().toString() else stringValue
                val notification = RingtoneManager.getRingtone(preference.context, Uri.parse(toneValue))

                // getRingtone can return null when the URI does not resolve to a playable tone.
                if (notification == null) {
                    // Clear the summary if there was a lookup error.
                    preference.summary = null
                } else {
                    // Set the summary to reflect the new ringtone display
                    // name.
                    preference.summary = notification.getTitle(preference.context)
                }

            }
        }
        return true
    }
}
