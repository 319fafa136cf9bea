/*
 * Runs the settings screen: a SettingsFragment of framework preferences sits in containerLayout,
 * and the activity does the work its rows start. The reminder-time row opens a time picker whose
 * answer comes back to onTimeChosen. The backup and restore rows request permissions, and the
 * granted callbacks open a Drive-or-device dialog whose choice becomes a call on the backup
 * presenter. The presenter answers through the BackupView methods: a progress bar replaces the
 * preferences while it works, Drive connection failures get a Play services dialog or resolution,
 * and messages become toasts.
 */
package com.calrera.bdayreminder.ui.settings

import android.app.Activity
import android.content.IntentSender
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.text.format.DateFormat
import android.view.MenuItem
import android.widget.FrameLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.base.BaseActivity
import com.calrera.bdayreminder.base.Presenter
import com.calrera.bdayreminder.calendar.hide
import com.calrera.bdayreminder.calendar.logDebug
import com.calrera.bdayreminder.calendar.logException
import com.calrera.bdayreminder.calendar.newCalendar
import com.calrera.bdayreminder.calendar.setPreferenceByRes
import com.calrera.bdayreminder.calendar.show
import com.calrera.bdayreminder.calendar.showErrorToast
import com.calrera.bdayreminder.calendar.showInfoToast
import com.calrera.bdayreminder.calendar.showSettingsDialog
import com.calrera.bdayreminder.helpers.AlarmScheduler
import com.calrera.bdayreminder.ui.widget.AlfredAppWidgetProvider
import com.calrera.bdayreminder.widget.TimePickerDialogWrapper

/**
 * The settings screen: reminders, notification and display preferences, and the backup and restore
 * of all contacts and events, on this device or on Google Drive.
 */
class AlfredSettingsActivity : BaseActivity(), BackupContract.BackupView, TimePickerDialogWrapper.OnTimeChosenListener {

    /**
     * Built on first access only, then kept for the activity's life; getPresenter hands this same
     * instance to BaseActivity.
     */
    private val mPresenter: BackupContract.BackupPresenter by lazy { BackupPresenterImpl(this, this) }

    override val containerLayout: FrameLayout
        get() = findViewById(R.id.containerLayout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
    }

    override fun initViews() {
        setTitle(R.string.action_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A recreated activity gets its fragment back from the fragment manager, so a new
        // SettingsFragment is added only when the container is empty; adding it every time would
        // stack a second list.
        if (fragmentManager.findFragmentById(R.id.containerLayout) == null) {
            fragmentManager.beginTransaction().replace(R.id.containerLayout, SettingsFragment()).commit()
        }
    }

    override fun getPresenter(): Presenter? = mPresenter

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the request code and grant results on to handlePermissionResult after the
        // framework call.
        handlePermissionResult(requestCode, grantResults)
    }

    fun onBackupPermissionsGranted() {
        // Drive starts with beginBackup and the device with performBackup; restore below uses the
        // same dialog with beginRestore and performRestore.
        chooseBackupPlace(R.string.backup_where, { mPresenter.beginBackup() }, { mPresenter.performBackup() })
    }

    fun onRestorePermissionsGranted() {
        chooseBackupPlace(R.string.restore_where, { mPresenter.beginRestore() }, { mPresenter.performRestore() })
    }

    fun onPermissionsDenied() {
        showSettingsDialog(R.string.never_ask_storage)
    }

    /**
     * One three-button dialog serves both flows: messageRes asks the question, the positive button
     * carries onDrive, the negative carries onDevice, and the neutral one only dismisses.
     */
    private fun chooseBackupPlace(messageRes: Int, onDrive: () -> Unit, onDevice: () -> Unit) {
        MaterialDialog.Builder(this)
            .content(messageRes)
            .positiveText(R.string.backup_target_drive)
            .onPositive(ConfirmClickListener(onDrive))
            .negativeText(R.string.backup_target_device)
            .onNegative(ConfirmClickListener(onDevice))
            .neutralText(android.R.string.cancel)
            .onNeutral(DismissClickListener)
            .show()
    }

    override fun showConnectionError(result: ConnectionResult) {
        // Without a resolution, Play services shows its own error dialog for the code;
        // getErrorDialog can return null, and then nothing is shown.
        if (!result.hasResolution()) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, result.errorCode, 0)?.show()
        } else {
            try {
                // Starts the activity that can fix the connection, tagged with
                // DRIVE_RESOLUTION_REQUEST; a failure to send the intent is only logged.
                result.startResolutionForResult(this, DRIVE_RESOLUTION_REQUEST)
            } catch (e: IntentSender.SendIntentException) {
                logException(e, "Exception while starting resolution activity")
            }
        }
    }

    /** The list and the home-screen widget show the restored events. */
    override fun onRestoreDone() {
        // RESULT_OK goes back to whatever activity started this one for a result.
        setResult(Activity.RESULT_OK)
        AlfredAppWidgetProvider.update(this)
    }

    override fun showProgress() {
        // Progress and preferences take turns: the container hides before the bar shows, and
        // hideProgress undoes this in reverse order.
        hideContainer()
        findViewById<android.view.View>(R.id.progressBar).show()
    }

    override fun hideProgress() {
        findViewById<android.view.View>(R.id.progressBar).hide()
        showContainer()
    }

    /** 7 is an information, 6 an error (see BackupPresenterImpl). */
    override fun onRangeChanged(resId: Int, type: Int) {
        // Any type other than 6 or 7 shows no toast.
        when (type) {
            6 -> showErrorToast(resId)
            7 -> showInfoToast(resId)
        }
    }

    override fun onTimeChosen(hourOfDay: Int, minute: Int) {
        // Both values are stored before the summary is refreshed and the alarm rescheduled, and
        // the alarm gets the chosen hourOfDay and minute directly, for example 7 and 30 for 07:30.
        setPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_SETTINGS", R.string.key_time_hours_of_day, hourOfDay)
        setPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_SETTINGS", R.string.key_time_minute, minute)
        (fragmentManager.findFragmentById(R.id.containerLayout) as? SettingsFragment)?.showReminderTime()
        AlarmScheduler.scheduleDailyReminder(this, hourOfDay, minute)
    }

    /** The time the daily reminder goes off, in the device's time format. */
    fun formatReminderTime(): String {
        // Only hour and minute are set on the calendar that newCalendar returns. The formatter
        // follows the device's 12- or 24-hour setting, so 18 and 30 give 6:30 PM or 18:30.
        val time = newCalendar().apply {
            set(java.util.Calendar.HOUR_OF_DAY, reminderHour)
            set(java.util.Calendar.MINUTE, reminderMinute)
        }
        return DateFormat.getTimeFormat(this).format(time.time)
    }

    /**
     * Holds the preference list. settings casts the host, so this fragment only works inside an
     * AlfredSettingsActivity, and every row action calls back into that activity.
     */
    class SettingsFragment : PreferenceFragment() {

        private val settings: AlfredSettingsActivity get() = activity as AlfredSettingsActivity

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The rows must be inflated before any findPreference below, which would otherwise
            // find nothing.
            addPreferencesFromResource(R.xml.pref_settings)
            bindSummary(R.string.pref_key_sort_by, settings.sortBy)
            bindSummary(R.string.pref_key_zodiac_sign, settings.zodiacDisplay)
            bindSummary(R.string.pref_key_notification_tone, settings.notificationTone)
            showReminderTime()
            onClick(R.string.pref_key_reminder_time) {
                // The activity is both context and listener, so the chosen time comes back in
                // onTimeChosen.
                TimePickerDialogWrapper(settings, settings).showAt(settings.reminderHour, settings.reminderMinute)
            }
            onClick(R.string.pref_key_backup) { settings.requestBackupPermissions() }
            onClick(R.string.pref_key_restore) { settings.requestRestorePermissions() }
        }

        fun showReminderTime() {
            // Called at creation and again from onTimeChosen after a new time is stored; it
            // assumes the reminder-time key exists in pref_settings.
            findPreference(getString(R.string.pref_key_reminder_time)).summary = settings.formatReminderTime()
        }

        /** Shows the stored value as the summary, and keeps it shown as the value changes. */
        private fun bindSummary(keyRes: Int, value: String) {
            val preference = findPreference(getString(keyRes))
            // The listener only fires on later changes, so it is also called once by hand with the
            // current value to fill the summary now.
            preference.onPreferenceChangeListener = SummaryUpdateListener
            SummaryUpdateListener.onPreferenceChange(preference, value)
        }

        private fun onClick(keyRes: Int, action: () -> Unit) {
            findPreference(getString(keyRes)).onPreferenceClickListener = Preference.OnPreferenceClickListener {
                action()
                // True marks the click as handled.
                true
            }
        }
    }

    companion object {
        /**
         * Request code sent with the connection resolution in showConnectionError.
         */
        private const val DRIVE_RESOLUTION_REQUEST = 9001

        const val summaryTag = "AlfredSettings"

        fun logSummary(tag: String, preference: Preference, summary: String) {
            logDebug("$tag: ${preference.key} -> $summary")
        }
    }
}
