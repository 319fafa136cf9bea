/*
 * Runs GoogleSyncIntentService end to end against a PeopleApiServer built from a list of Person
 * models. Before each test, signIn registers a Google account and a contacts read-only token in
 * the shadow AccountManager. Each sync call replaces the server, sets the people.api.root.url
 * system property to its rootUrl, clears the collected results and runs the service through
 * ImportServiceTest.runService. stopServer closes the last server and clears the property. Tests
 * then check the SyncResults, the stored Person2 rows, the event loader, the import setting and
 * the widget.
 */
package com.calrera.bdayreminder.services

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.sync.SyncStatus
import com.calrera.bdayreminder.sync.SyncType
import com.calrera.bdayreminder.ui.event.EventLoader
import com.google.api.services.people.v1.PeopleApiServer
import com.google.api.services.people.v1.model.Birthday
import com.google.api.services.people.v1.model.Date
import com.google.api.services.people.v1.model.EmailAddress
import com.google.api.services.people.v1.model.Name
import com.google.api.services.people.v1.model.Person
import com.google.api.services.people.v1.model.PhoneNumber
import com.google.api.services.people.v1.model.Photo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleSyncIntentServiceTest : ImportServiceTest() {

    private val account = Account("ann.lee@example.com", "com.google")
    private var server: PeopleApiServer? = null

    @Before
    fun signIn() {
        // The device holds the signed-in account and its OAuth token for the contacts scope.
        val accounts = AccountManager.get(app)
        shadowOf(accounts).addAccount(account)
        accounts.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/contacts.readonly", "token-1")
    }

    @After
    fun stopServer() {
        server?.close()
        System.clearProperty("people.api.root.url")
    }

    /**
     * Builds a contact with one display name and, only when month is given, one birthday. The year
     * stays null unless passed, so person("c5", "Bob Ray", 12, 24) has a birthday without a year
     * and person("c2", "Cy Nobirthday") has none at all.
     */
    private fun person(id: String, name: String, month: Int? = null, day: Int = 1, year: Int? = null) = Person()
            .setResourceName("people/$id").setNames(listOf(Name().setDisplayName(name)))
            .setBirthdays(month?.let { listOf(Birthday().setDate(Date().setYear(year).setMonth(it).setDay(day))) })

    /**
     * The default intent carries the account under google_account; passing a plain intent
     * exercises the missing-account path.
     */
    private fun sync(connections: List<Person>, pageSize: Int = 100, intent: Intent = Intent(app, GoogleSyncIntentService::class.java).putExtra("google_account", account)) {
        // Closing the previous server first lets one test sync several times. The property is set
        // before runService, so it is already in place while the service runs.
        server?.close()
        server = PeopleApiServer(connections, pageSize).also { System.setProperty("people.api.root.url", it.rootUrl) }
        // Clearing here leaves only this run's SyncResults, which assertProgress and
        // results.last() rely on.
        results.clear()
        runService(GoogleSyncIntentService::class.java, intent)
    }

    @Test
    fun importsTheContactsWithBirthdaysPageByPage() {
        val ann = person("c1", "Ann Lee", 3, 14, 1990).setPhotos(listOf(Photo().setUrl("https://photos.example.com/ann.jpg")))
                .setPhoneNumbers(listOf(PhoneNumber().setValue("555 0101").setType("mobile")))
                .setEmailAddresses(listOf(EmailAddress().setValue("ann@example.com").setType("home"), EmailAddress().setValue("ann@work.example.com").setType("work")))
        // Three pages of two: the last contact with a birthday is on the last page.
        sync(listOf(ann, person("c2", "Cy Nobirthday"), person("c3", "Dee"), person("c4", "Eve"), person("c5", "Bob Ray", 12, 24)), pageSize = 2)

        // Two of the five contacts have birthdays, so the expected pairs are CONNECTING 0,
        // CONNECTED 2, DOWNLOADING 1, DOWNLOADING 2 and SUCCESS 0, even though the second birthday
        // arrives only on the third page.
        assertProgress(SyncType.GOOGLE, 2, SyncStatus.SUCCESS, "Google events imported")
        // persons() is sorted by name, so the first entry is the c1 contact and the second is the
        // c5 contact.
        val (stored, bob) = persons()
        assertEquals(listOf("Ann Lee", "Bob Ray"), persons().map { it.name })
        // The stored id is the People API resource name, source_id is the GOOGLE code, and the
        // birthday field is expected to hold the photo URL.
        assertEquals(listOf("people/c1", SyncType.GOOGLE.code, "https://photos.example.com/ann.jpg"), listOf(stored.id, stored.source_id, stored.birthday))
        // A birthday with a year becomes a repeating event named Birthday and dated "dd MMMM
        // yyyy". The yearless one of c5 is checked below as "24 December" with repeating false.
        assertEquals(listOf("14 March 1990/Birthday/true"), stored.events!!.map { "${it.date}/${it.name}/${it.repeating}" })
        // The number is stored with its space removed.
        assertEquals(listOf("5550101"), stored.phones!!.map { it.number })
        assertEquals(listOf("ann@example.com", "ann@work.example.com"), stored.emails!!.map { it.email })
        assertEquals(listOf("24 December/false"), bob.events!!.map { "${it.date}/${it.repeating}" })
        // Bob, who has no phone, loads into the event list as Ann does.
        assertEquals(listOf("Ann Lee", "Bob Ray"), EventLoader(app).loadInBackground().map { it.personName }.sortedBy { it })
        assertTrue(SettingsStore.isGoogleImportEnabled(app))
        // The widget shows two rows, the same count as the imported birthdays.
        assertEquals(2, widgetRows())
    }

    @Test
    fun noAccountIsAnErrorAndAnAccountWithoutBirthdaysHasNoEvents() {
        // Without the google_account extra, the run posts a single ERROR result and not even
        // CONNECTING.
        sync(listOf(person("c1", "Ann Lee", 3, 14)), intent = Intent(app, GoogleSyncIntentService::class.java))
        assertEquals(listOf(SyncStatus.ERROR), results.map { it.status })
        assertEquals("No account details", results.last().message)

        // A connection without a birthday gives CONNECTING and then SUCCESS, with no CONNECTED or
        // DOWNLOADING steps.
        sync(listOf(person("c2", "Cy Nobirthday")))
        assertEquals(listOf(SyncStatus.CONNECTING, SyncStatus.SUCCESS), results.map { it.status })
        assertEquals("No Google events found", results.last().message)

        // An account without any contact: the People API sends no connections at all.
        sync(emptyList())
        assertEquals("No Google events found", results.last().message)
        // The Google import setting is on even though nothing was found, and no Person2 row is
        // stored.
        assertTrue(SettingsStore.isGoogleImportEnabled(app))
        assertEquals(0, persons().size)
    }
}
