package com.calrera.bdayreminder.widget.dialog

import android.content.Context
import android.text.format.DateUtils
import com.calrera.bdayreminder.calendar.getPreference
import com.calrera.bdayreminder.calendar.setPreference
import com.calrera.bdayreminder.helpers.AnalyticsTracker

/**
 * Decides when the event list asks for a rating: once the list has been opened five times and
 * three days have passed since the first opening or the last postponement. After the user went on
 * from a rating dialog it never asks again.
 */
class RatingPrompt private constructor() {

    interface Callback {
        /**
         * The prompt is due: the host offers its rating dialog.
         */
        fun onRatingPromptDue()
    }

    /**
     * The dialog was closed without a rating: counting starts again.
     */
    fun postponeRating(context: Context?) {
        // Without a context, nothing is recorded.
        context ?: return
        // Both the count and the three-day wait restart from now.
        context.setPreference(PREFS, KEY_LAUNCHES, 0)
        context.setPreference(PREFS, KEY_SINCE, System.currentTimeMillis())
    }

    /**
     * The user went on to the store listing or to the review (the host opens it), so the prompt is
     * done for good.
     */
    fun openStoreListing(context: Context?) {
        // After this, onLaunch returns at once on every launch.
        context?.setPreference(PREFS, KEY_DONE, true)
    }

    private fun onLaunch(context: Context, callback: Callback) {
        if (context.getPreference(PREFS, KEY_DONE, false)) return
        // This launch is stored before the check, so the fifth opening itself can prompt.
        val launches = context.getPreference(PREFS, KEY_LAUNCHES, 0) + 1
        context.setPreference(PREFS, KEY_LAUNCHES, launches)
        val now = System.currentTimeMillis()
        val since = context.getPreference(PREFS, KEY_SINCE, 0L)
        // The first launch only records its time and never prompts. After that, both thresholds
        // must hold: 5 launches and 3 × 86,400,000 = 259,200,000 ms. Nothing here resets them, so
        // the prompt fires on every launch until postponeRating or openStoreListing.
        if (since == 0L) {
            context.setPreference(PREFS, KEY_SINCE, now)
        } else if (launches >= LAUNCHES && now - since >= DAYS * DateUtils.DAY_IN_MILLIS) {
            AnalyticsTracker.trackPrompt()
            callback.onRatingPromptDue()
        }
    }

    companion object {
        private const val PREFS = "com.calrera.bdayreminder:PREFERENCE_RATING"
        private const val KEY_LAUNCHES = "launches"
        private const val KEY_SINCE = "since"
        private const val KEY_DONE = "done"
        private const val LAUNCHES = 5
        private const val DAYS = 3

        /**
         * State lives in preferences. The shared instance only gives the host one object to call.
         */
        val instance = RatingPrompt()

        /**
         * Call once per opening of the list, since each call counts a launch.
         */
        fun attach(context: Context, callback: Callback) = instance.onLaunch(context, callback)
    }
}
