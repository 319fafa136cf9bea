/*
 * Imports phone contacts that carry event dates into the app's Realm store and reports progress
 * through StatusReporter. Rows from queryContacts are parsed and grouped into Person2 objects
 * keyed by id. That map is then inserted as-is into an empty store, or diffed and merged against
 * existing records through ContactEventMapper, before a single transactional insert. Companion
 * fields, read from other threads, expose whether a sync is running and how many rows it found.
 */
package com.calrera.bdayreminder.services

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.calendar.getStringColumn
import com.calrera.bdayreminder.calendar.logError
import com.calrera.bdayreminder.calendar.logException
import com.calrera.bdayreminder.calendar.logInfo
import com.calrera.bdayreminder.calendar.logWarning
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.data.source.phone.ContactColumns
import com.calrera.bdayreminder.data.source.phone.ContactSource
import com.calrera.bdayreminder.data.ContactEventMapper
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.sync.StatusReporter
import com.calrera.bdayreminder.sync.SyncStatus
import com.calrera.bdayreminder.sync.SyncType
import com.calrera.bdayreminder.ui.widget.AlfredAppWidgetProvider

/**
 * Service for syncing events from Phone to App db.
 */
class PhoneSyncIntentService : IntentService(
    "javaClass"
), ContactSource, StatusReporter {

    /**
     * Lazy because a service's context is not attached while the instance is being constructed.
     */
    override val ctx: Context by lazy { applicationContext }

    override val manager by lazy { ContactEventMapper(ctx) }

    /**
     * Companion state is shared by every instance, so it reflects the latest sync.
     */
    companion object {

        // Volatile, as the worker thread writes them while the UI thread polls.
        @Volatile
        private var syncing = false
        @Volatile
        private var count = 0

        private fun setSyncing(pSyncing: Boolean) {
            syncing = pSyncing
        }

        private fun setCount(pCount: Int) {
            count = pCount
        }

        fun isSyncing(): Boolean {
            return syncing
        }

        fun getCount(): Int {
            return count
        }
    }

    /**
     * Each exit clears syncing: notifyNoEvents on the early returns, the final line after normal
     * or caught completion, and onDestroy as a backstop.
     */
    override fun onHandleIntent(intent: Intent?) {
        setSyncing(true)
        val contacts = HashMap<String, Person2>()
        val source = getString(R.string.phone)
        val successMessage = getString(R.string.sync_event_success, source)
        val emptyMessage = getString(R.string.sync_no_events, source)
        val errorMessage = getString(R.string.sync_event_error, source)
        reportStatus(SyncStatus.CONNECTING)
        try {
            // `use` closes the cursor, and `return` inside it leaves the whole method.
            queryContacts().use { cursor ->
                if (cursor == null || !cursor.moveToFirst()) {
                    notifyNoEvents(emptyMessage)
                    return
                }
                // This counts cursor rows, not distinct contacts; one contact can span several
                // rows.
                setCount(cursor.count)
                logError("${getCount()} contact found with events from Phone.")
                reportStatus(SyncStatus.CONNECTED, getCount())
                var index = 0
                do {
                    try {
                        val dateSql = cursor.getStringColumn(ContactColumns.dateColumn())
                        val dateAlfred = manager.parseSqlDate(dateSql)
                        // Rows whose date does not parse add nothing but still advance the
                        // progress index.
                        dateAlfred?.let {
                            logWarning("Valid date found, get other info.")
                            val event = buildEvent(cursor, dateAlfred)
                            val host = event.contactId
                            if (!host.isNullOrEmpty()) {
                                logWarning("Checking contact:$host")
                                // A contact seen earlier is reused, so later rows append their
                                // events to the same Person2.
                                val contact =
                                    if (contacts.containsKey(host)) contacts[host] else toPerson(
                                        event
                                    )
                                if (contact != null) {
                                    logWarning("Found person:${contact.name}")
                                    // The birthday field holds the person's photo.
                                    contact.birthday = extractPhotoUri(cursor)
                                    contact.events!!.add(event)
                                    contacts[contact.id!!] = contact
                                }
                            }
                        }
                        // The index increments on both success and failure, so progress always
                        // reaches the row count.
                        sendStatus(SyncStatus.DOWNLOADING, ++index)
                    } catch (e: Exception) {
                        sendStatus(SyncStatus.DOWNLOADING, ++index)
                        logInfo("${e.localizedMessage} ::continue to next contact")
                    }
                } while (cursor.moveToNext())
            }
            // The map is empty when no row yielded both a valid date and a non-empty contact id.
            if (contacts.isEmpty()) {
                notifyNoEvents(emptyMessage)
                return
            }
            val insert = arrayListOf<Person2>()
            getRealmInstance().use {
                val person2Query = it.where(Person2::class.java)
                val curPersons = person2Query.findAll()
                if (curPersons.isNotEmpty()) {
                    // Detached copies let the manager compare and edit them outside Realm.
                    val persons = it.copyFromRealm(curPersons)
                    logError("${persons.size} contacts found in App.")
                    val updated = manager.checkEditedContacts(persons, contacts)
                    logWarning("${updated.size} persons updated.")
                    // mergeContacts gets the open realm along with the updated and existing
                    // persons, and returns what to insert.
                    insert.addAll(manager.mergeContacts(it, updated.values, persons))
                } else {
                    insert.addAll(contacts.values)
                }
                if (insert.isNotEmpty()) {
                    logWarning("${insert.size} ready to insert into app database")
                    // All inserts happen in one transaction.
                    it.executeTransaction { realm -> realm.insert(insert) }
                    reportMessage(SyncStatus.SUCCESS, successMessage)
                    // The widget refreshes only after rows were written.
                    AlfredAppWidgetProvider.update(ctx)
                } else {
                    logWarning("No events found to insert.")
                    reportMessage(SyncStatus.SUCCESS, emptyMessage)
                }
            }
        } catch (ex: Exception) {
            logException(ex, "CRITICAL ERROR: Check Code.")
            reportMessage(SyncStatus.ERROR, errorMessage)
        }
        setSyncing(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        setSyncing(false)
    }

    private fun notifyNoEvents(message: String) {
        logInfo("No phone contact found with events")
        reportMessage(SyncStatus.SUCCESS, message)
        setSyncing(false)
    }

    /**
     * reportStatus sends a status with a count, while reportMessage sends text. Both mark phone
     * import as enabled when the status is SUCCESS.
     */
    private fun reportStatus(status: SyncStatus, count: Int = 0) {
        sendStatus(status, count, SyncType.PHONE)
        if (status == SyncStatus.SUCCESS) {
            SettingsStore.setContactImportEnabled(ctx, SyncType.PHONE, true)
        }
    }

    private fun reportMessage(status: SyncStatus, message: String) {
        sendMessage(message, status, SyncType.PHONE)
        if (status == SyncStatus.SUCCESS) {
            SettingsStore.setContactImportEnabled(ctx, SyncType.PHONE, true)
        }
    }
}
