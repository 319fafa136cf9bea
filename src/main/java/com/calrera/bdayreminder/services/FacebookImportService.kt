/*
 * Imports birthdays from an iCalendar feed whose URL arrives as an intent extra. IntentService
 * runs this on a worker thread. The feed is downloaded and parsed, and each event becomes a
 * Person2 with a single birthday EventEntry, except the event whose id matches the uid in the URL,
 * which is saved as the user's own profile. All persons are inserted in one Realm transaction.
 * Progress and results go out through StatusReporter, and the companion's static syncing flag and
 * event count let other code poll the sync state.
 */
package com.calrera.bdayreminder.services

import android.app.IntentService
import android.content.Intent
import android.provider.ContactsContract.CommonDataKinds
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getDayOfYear
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.calendar.getStringRes
import com.calrera.bdayreminder.calendar.logError
import com.calrera.bdayreminder.calendar.logException
import com.calrera.bdayreminder.calendar.logInfo
import com.calrera.bdayreminder.calendar.logWarning
import com.calrera.bdayreminder.calendar.newCalendar
import com.calrera.bdayreminder.data.convertDateFormat
import com.calrera.bdayreminder.data.parseDate
import com.calrera.bdayreminder.data.toFileUri
import com.calrera.bdayreminder.data.withDate
import com.calrera.bdayreminder.network.ICalDownloader
import com.calrera.bdayreminder.helpers.ImageManager
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.messages.GreetingCleaner
import com.calrera.bdayreminder.model2.BirthdayDate
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.sync.StatusReporter
import com.calrera.bdayreminder.sync.SyncStatus
import com.calrera.bdayreminder.sync.SyncType
import com.calrera.bdayreminder.ui.facebook.ical.ICalendar
import com.calrera.bdayreminder.ui.widget.AlfredAppWidgetProvider
import io.realm.RealmList

class FacebookImportService : IntentService("javaClass"), StatusReporter {

    override fun onHandleIntent(intent: Intent?) {
        logError("Facebook sync started...")
        setSyncing(true)

        val successMsg = getString(R.string.sync_event_success, getStringRes(R.string.facebook))
        val noEventMsg = getString(R.string.sync_no_events, getStringRes(R.string.facebook))
        val errorMsg = getString(R.string.sync_event_error, getStringRes(R.string.facebook))

        val calendarPath = intent?.getStringExtra("facebook_sync_calendar_url")
        if (calendarPath.isNullOrEmpty()) {
            sendMessage(errorMsg, SyncStatus.ERROR, SyncType.FACEBOOK)
            setSyncing(false)
            return
        }

        // If no uid can be extracted, currentUserId is null and every event is treated as a
        // contact.
        val currentUserId = ICalendar.extractUid(calendarPath)
        showStatus(SyncStatus.CONNECTING)
        try {
            val iCalendarString = ICalDownloader(calendarPath).fetch()
            val events = ICalendar.parse(iCalendarString).events
            logWarning("${events.size} iCalendar events found")

            if (events.isEmpty()) {
                showStatusMessage(SyncStatus.SUCCESS, noEventMsg)
                setSyncing(false)
                return
            }

            // The total is stored first, so each DOWNLOADING count from index + 1 runs from 1 up
            // to this size.
            setSyncCount(events.size)
            showStatus(SyncStatus.CONNECTED, getSyncCount())

            val greetingCleaner = GreetingCleaner.getInstance()
            val imageManager = ImageManager()
            val persons = arrayListOf<Person2>()
            val birthdayLabel = getStringRes(R.string.birthday)
            // Each event has its own try/catch, so one bad event is logged and skipped without
            // stopping the import.
            events.forEachIndexed { index, event ->
                try {
                    val id = greetingCleaner.extractFacebookId(event.uid)
                    val name = greetingCleaner.clean(event.summary)
                    val birthday = greetingCleaner.formatBirthday(event.dateTimeStart)

                    // Returning from the lambda also skips the progress report at the end, so
                    // skipped events send no DOWNLOADING status. Events that fail with an
                    // exception do still report it.
                    if (id.isNullOrEmpty() || birthday.isNullOrEmpty())
                        return@forEachIndexed

                    // parseBirthday gives null for any date it cannot parse, and the event is then
                    // skipped.
                    val date = birthday.parseBirthday() ?: return@forEachIndexed
                    var photo: String? = null
                    // photo stays null when the download returns no bitmap or saveImage returns
                    // null.
                    val bitmap = imageManager.downloadImage(id)
                    if (bitmap != null) {
                        photo = imageManager.saveImage(this@FacebookImportService, bitmap, id)?.toFileUri()
                    }

                    if (currentUserId != null && id == currentUserId) {
                        // If name is null, the !! throws and the inner catch skips this event.
                        SettingsStore.saveFacebookUser(this, currentUserId, name!!, photo, date.date)
                    } else {
                        // Facebook gives no birth year, so repeating (year known) is false and only
                        // day and month are kept.
                        val birthdayEvent = EventEntry(id, id, date.date, CommonDataKinds.Event.TYPE_BIRTHDAY, birthdayLabel,
                                repeating = false, personName = name,
                                dayOfYear = date.calendar!!.getDayOfYear())
                        persons.add(Person2(id, name, SyncType.FACEBOOK.code, photo,
                                fromFacebook = true, events = RealmList(birthdayEvent)))
                    }

                } catch (e: Exception) {
                    logInfo("${e.localizedMessage} :: continue search for events")
                }

                // report progress for every processed event
                showStatus(SyncStatus.DOWNLOADING, index + 1)
            }

            // persons stays empty when every event was skipped or only the user's own event
            // matched. Either case still reports success, with the no-events message.
            if (persons.isNotEmpty()) {
                // save contacts to the database
                getRealmInstance().use { realm ->
                    logError("${persons.size} ready to commit to database")
                    // All persons are written in a single transaction, and use closes the Realm
                    // instance afterwards.
                    realm.executeTransaction { it.insert(persons) }
                }
                // show success status
                AlfredAppWidgetProvider.update(this)
                showStatusMessage(SyncStatus.SUCCESS, successMsg)
            } else {
                logError("No facebook event found")
                showStatusMessage(SyncStatus.SUCCESS, noEventMsg)
            }

            // The import flag is set on both branches above, but not after an early return or an
            // exception.
            SettingsStore.setContactImportEnabled(this, SyncType.FACEBOOK, true)

        } catch (e: Exception) {
            // Download and parse failures land here, and so does any failure while saving.
            logException(e, "Failed to sync facebook events. Check the issue.")
            showStatusMessage(SyncStatus.ERROR, errorMsg)
        }

        // The flag is cleared here for the normal and failure paths, and onDestroy clears it
        // again.
        setSyncing(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        setSyncing(false)
    }

    /**
     * Reads the string with the yyyy-MM-dd pattern and reformats it to dd MMMM (day and full month
     * name). The Calendar keeps the parsed date for dayOfYear. Any exception, including the !! on
     * a null dateValue, gives null.
     */
    private fun String.parseBirthday(): BirthdayDate? {
        return try {
            val dateValue = parseDate("yyyy-MM-dd")
            val text = convertDateFormat("yyyy-MM-dd", "dd MMMM")
            BirthdayDate(text, false, newCalendar().withDate(dateValue!!))
        } catch (e: Exception) {
            null
        }
    }

    private fun showStatus(status: SyncStatus, count: Int = 0) {
        sendStatus(status, count, SyncType.FACEBOOK)
    }

    private fun showStatusMessage(status: SyncStatus, message: String) {
        sendMessage(message, status, SyncType.FACEBOOK)
    }

    companion object {
        /**
         * These are companion fields, so they are shared by every service instance and read from
         * outside through isSyncing and getSyncCount.
         */
        private var syncing = false
        private var syncCount = 0

        fun isSyncing() = syncing

        private fun setSyncing(v: Boolean) {
            syncing = v
        }

        fun getSyncCount() = syncCount

        private fun setSyncCount(v: Int) {
            syncCount = v
        }
    }
}
