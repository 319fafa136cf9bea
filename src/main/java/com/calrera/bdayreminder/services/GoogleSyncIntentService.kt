/*
 * Downloads a Google account's contacts page by page, builds a local Person2 for each one with its
 * phones, e-mails and birthday events, and stores the result in Realm, merging it with persons
 * already saved. IntentService runs onHandleIntent on a worker thread, one intent at a time.
 * Progress and results go out through notifyStatus and notifyStatusMessage. Both forward to the
 * StatusReporter send methods and turn on Google import after a SUCCESS. The companion's syncing
 * flag is set at the start of a run and cleared on each return path and in onDestroy, while
 * syncCount keeps the number of fetched connections.
 */
package com.calrera.bdayreminder.services

import android.accounts.Account
import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.google.api.services.people.v1.model.Person
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.calendar.getStringRes
import com.calrera.bdayreminder.calendar.logError
import com.calrera.bdayreminder.calendar.logException
import com.calrera.bdayreminder.calendar.logInfo
import com.calrera.bdayreminder.calendar.logWarning
import com.calrera.bdayreminder.contacts.ContactSource
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.data.ContactEventMapper
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.network.PeopleServiceFactory
import com.calrera.bdayreminder.sync.StatusReporter
import com.calrera.bdayreminder.sync.SyncStatus
import com.calrera.bdayreminder.sync.SyncType
import com.calrera.bdayreminder.ui.widget.AlfredAppWidgetProvider

class GoogleSyncIntentService : IntentService(GoogleSyncIntentService::class.java.simpleName), ContactSource, StatusReporter {

    /**
     * The service is its own context, so the lazy block just returns this.
     */
    override val context: Context by lazy { this }

    /**
     * Only created on first use, which happens when the database already holds persons.
     */
    val mContactManager: ContactEventMapper by lazy { ContactEventMapper(this) }

    override fun onHandleIntent(intent: Intent?) {
        logError("Google sync service started...")
        // Raised before any work so readers of SyncState see the run as busy from the start.
        syncing = true
        val google = getString(R.string.google)
        val successMessage = getString(R.string.sync_event_success, google)
        val noEventMessage = getString(R.string.sync_no_events, google)
        val errorMessage = getString(R.string.sync_event_error, google)
        // The account must arrive as the "google_account" parcelable extra; without it the run
        // reports an error and stops.
        val account = intent?.getParcelableExtra<Account>("google_account")
        if (account == null) {
            logInfo("No account details found in intent.")
            notifyStatusMessage(SyncStatus.ERROR, getStringRes(R.string.err_no_account_details))
            syncing = false
            return
        }

        // Gathers the filtered persons from every page before anything is built or stored.
        val connections = mutableListOf<Person>()
        var nextToken: String? = null

        try {
            notifyStatus(SyncStatus.CONNECTING)
            val people = PeopleServiceFactory.create(this@GoogleSyncIntentService, account)
            // The first request goes out with a null token, and paging goes on while the
            // response's token is non-null and non-empty; tokens "a", "b", null mean three
            // fetches.
            do {
                val response = fetchConnections(people, nextToken)
                // An account without contacts gets no connections at all.
                val contacts = response.connections.orEmpty()
                connections.addAll(filterPersons(contacts))
                nextToken = response.nextPageToken
            } while (nextToken != null && nextToken.isNotEmpty())

            // Finding no contacts still counts as SUCCESS, so Google import is switched on even
            // with nothing to save.
            if (connections.isEmpty()) {
                logInfo("No google contact found with events")
                notifyStatusMessage(SyncStatus.SUCCESS, noEventMessage)
                syncing = false
                return
            }

            // Counts fetched connections, not the persons that are finally built or stored.
            syncCount = connections.size
            notifyStatus(SyncStatus.CONNECTED, syncCount)

            // Keyed by resourceName, so two connections with the same resource name leave only the
            // later one.
            val googlePersons: HashMap<String, Person2> = hashMapOf()
            // build a local contact with phones, e-mails and birthday events for each Google person
            connections.forEachIndexed { index, person ->
                try {
                    // The resource name serves as the Person2 id and as the owner id passed to the
                    // phone, e-mail and birthday builders.
                    val eventId = person.resourceName
                    logError("Checking contact id:" + eventId)
                    val p = Person2(eventId, displayName(person.names), SyncType.GOOGLE.code, photoUrl(person.photos))
                    if (hasPhoneNumbers(person)) {
                        p.phones = phoneEntries(eventId, person.phoneNumbers)
                    }
                    if (hasEmailAddresses(person)) {
                        p.emails = emailEntries(eventId, person.emailAddresses)
                    }
                    if (hasBirthdays(person)) {
                        logWarning("Birthday found for person:" + p.name)
                        p.events = birthdayEntries(eventId, p.name!!, person, getStringRes(R.string.birthday))
                    }
                    googlePersons[eventId] = p
                    // Reports the 1-based position, so three connections give 1, 2, 3; a contact
                    // that throws skips its report.
                    notifyStatus(SyncStatus.DOWNLOADING, index + 1)
                } catch (e: Exception) {
                    logInfo("${e.localizedMessage}:: continuing to next contact")
                }
            }
            // Reached when every contact threw while it was being built.
            if (googlePersons.isEmpty()) {
                logInfo("No google contact found with events")
                notifyStatusMessage(SyncStatus.SUCCESS, noEventMessage)
                syncing = false
                return
            }
            val persons = mutableListOf<Person2>()
            logWarning(googlePersons.size.toString() + " persons found from Google.")
            // use closes the Realm instance after the block, on normal exit or on an exception.
            getRealmInstance().use { realm ->
                val oldPersons = realm.where(Person2::class.java).findAll()
                if (oldPersons.isNotEmpty()) {
                    notifyStatus(SyncStatus.CONNECTING)
                    // Detached copies of the stored persons, compared against the Google map to
                    // find edits.
                    val appEvents = realm.copyFromRealm(oldPersons)
                    logWarning(appEvents.size.toString() + " persons found from app database.")
                    val updated = mContactManager.checkEditedContacts(appEvents, googlePersons)
                    logWarning("${updated.size} persons updated.")
                    // Only the updated map's values are merged with the stored persons, and the
                    // merge result is what gets inserted.
                    persons.addAll(mContactManager.mergeContacts(realm, updated.values, appEvents))
                } else {
                    persons.addAll(googlePersons.values)
                }
                if (persons.isNotEmpty()) {
                    // All persons go in with a single transaction.
                    realm.executeTransaction { it.insert(persons) }
                    logError("${persons.size} persons inserted into database.")
                    notifyStatusMessage(SyncStatus.SUCCESS, successMessage)
                    // The widget refreshes only after rows have been written.
                    AlfredAppWidgetProvider.update(this@GoogleSyncIntentService)
                } else {
                    logWarning("No events found to insert.")
                    notifyStatusMessage(SyncStatus.SUCCESS, noEventMessage)
                }
            }
        } catch (e: Exception) {
            logException(e, "Some error occurred")
            notifyStatusMessage(SyncStatus.ERROR, errorMessage)
        }
        syncing = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the flag even when the service ends outside the normal flow of onHandleIntent.
        syncing = false
    }

    private fun notifyStatus(status: SyncStatus, count: Int = 0) {
        // Status-only reports default the count to 0.
        sendStatus(status, count, SyncType.GOOGLE)
        if (status == SyncStatus.SUCCESS) {
            SettingsStore.setContactImportEnabled(this, SyncType.GOOGLE, true)
        }
    }

    private fun notifyStatusMessage(status: SyncStatus, message: String) {
        sendMessage(message, status, SyncType.GOOGLE)
        if (status == SyncStatus.SUCCESS) {
            SettingsStore.setContactImportEnabled(this, SyncType.GOOGLE, true)
        }
    }

    /**
     * The setters are private, so only this service changes the state and other code can only read
     * it.
     */
    companion object SyncState {
        var syncing = false
            private set
        var syncCount = 0
            private set
    }
}
