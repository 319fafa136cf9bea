/*
 * Tests PhoneSyncIntentService against ContactsStandIn, a ContentProvider registered under the
 * contacts authority that answers queries from a shared list of data rows. Each test starts from
 * three contacts. The first has a dated birthday, a yearless anniversary, a phone and an email.
 * The second has a yearless birthday, an event of type other and two emails. The third has only a
 * phone. Tests run the service through ImportServiceTest.runService and check the progress, the
 * stored Person2 rows and the widget. Re-syncs after edits in the Realm or the provider show how
 * imported contacts are merged.
 */
package com.calrera.bdayreminder.services

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.sync.SyncStatus
import com.calrera.bdayreminder.sync.SyncType
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneSyncIntentServiceTest : ImportServiceTest() {

    /**
     * The device's contacts provider, holding the data rows of a few contacts. It answers the
     * selections "column = ?" and "column IN (?, ...)" joined by AND, the form the app writes.
     */
    class ContactsStandIn : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): MatrixCursor {
            // next walks through args, so the placeholders take their values left to right, in the
            // order they appear in selection.
            var next = 0
            // Each match becomes a column with its allowed values. "col = ?" leaves group 2 empty,
            // so count is coerced to 1, while "col IN (?, ?)" takes 2. Thus "a IN (?, ?) AND b =
            // ?" with args x, y, 1 tests a against [x, y] and b against [1]. Selection text in any
            // other form is ignored, and args must hold one value per placeholder.
            val tests = Regex("(\\w+) (?:= \\?|IN \\(([?, ]+)\\))").findAll(selection.orEmpty()).map { m ->
                val count = m.groupValues[2].count { it == '?' }.coerceAtLeast(1)
                m.groupValues[1] to args!!.copyOfRange(next, next + count).toList().also { next += count }
            }.toList()
            // A null projection returns all COLUMNS. A projection column that a row map lacks
            // reads as null.
            val columns = projection ?: COLUMNS
            return MatrixCursor(columns).apply {
                // A row passes only if every test matches, and with no selection every row passes.
                // Rows keep insertion order whatever sortOrder says. Values are compared as
                // strings, which is why add stores ids and types as text.
                rows.filter { row -> tests.all { (column, values) -> row[column] in values } }.forEach { row -> addRow(columns.map { row[it] }) }
            }
        }

        /**
         * Writes change nothing and report zero rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            val COLUMNS = arrayOf(Data._ID, Data.CONTACT_ID, Data.DISPLAY_NAME, Data.PHOTO_URI, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3)
            /**
             * Kept in the companion, so all provider instances and all tests share it;
             * setUpContacts clears it first.
             */
            val rows = mutableListOf<Map<String, String?>>()

            /**
             * Every row gets the contact's photo URI, the value in DATA1, the type as text in
             * DATA2 and null in DATA3.
             */
            fun add(id: Int, contact: Int, name: String, mimeType: String, value: String, type: Int) {
                rows.add(mapOf(Data._ID to "$id", Data.CONTACT_ID to "$contact", Data.DISPLAY_NAME to name, Data.MIMETYPE to mimeType,
                        Data.PHOTO_URI to "content://com.android.contacts/contacts/$contact/photo", Data.DATA1 to value, Data.DATA2 to "$type", Data.DATA3 to null))
            }
        }
    }

    @Before
    fun setUpContacts() {
        ContactsStandIn.rows.clear()
        ContactsStandIn.add(10, 1, "Ann Lee", Event.CONTENT_ITEM_TYPE, "1990-03-14", Event.TYPE_BIRTHDAY)
        ContactsStandIn.add(11, 1, "Ann Lee", Event.CONTENT_ITEM_TYPE, "--06-20", Event.TYPE_ANNIVERSARY)
        ContactsStandIn.add(12, 1, "Ann Lee", Phone.CONTENT_ITEM_TYPE, "555 0101", Phone.TYPE_MOBILE)
        ContactsStandIn.add(13, 1, "Ann Lee", Email.CONTENT_ITEM_TYPE, "ann@example.com", Email.TYPE_HOME)
        ContactsStandIn.add(20, 2, "Bob Ray", Event.CONTENT_ITEM_TYPE, "--12-24", Event.TYPE_BIRTHDAY)
        ContactsStandIn.add(21, 2, "Bob Ray", Event.CONTENT_ITEM_TYPE, "2001-05-05", Event.TYPE_OTHER)
        ContactsStandIn.add(22, 2, "Bob Ray", Email.CONTENT_ITEM_TYPE, "bob@example.com", Email.TYPE_WORK)
        ContactsStandIn.add(23, 2, "Bob Ray", Email.CONTENT_ITEM_TYPE, "bob@example.org", Email.TYPE_HOME)
        ContactsStandIn.add(30, 3, "Cy Noevent", Phone.CONTENT_ITEM_TYPE, "555 0303", Phone.TYPE_HOME)
        // Registers the provider under ContactsContract.AUTHORITY, so contacts queries made
        // through the content resolver reach these rows.
        Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
    }

    /**
     * Unlike the Google test, results are not cleared here, so a test that syncs twice must clear
     * them itself.
     */
    private fun sync() = runService(PhoneSyncIntentService::class.java, Intent(app, PhoneSyncIntentService::class.java))

    @Test
    fun importsTheBirthdaysAndAnniversariesOfThePhoneContacts() {
        sync()

        // The total is 3, and the widget shows 3 rows, as many as the events stored: two for the
        // first contact and one for the second. The event of type other and the contact without
        // events are not imported.
        assertProgress(SyncType.PHONE, 3, SyncStatus.SUCCESS, "Phone events imported")
        val (ann, bob) = persons()
        // The id is the contact id, and the contact's photo URI is expected in the birthday field.
        assertEquals(listOf("1", "Ann Lee", SyncType.PHONE.code, "content://com.android.contacts/contacts/1/photo"), listOf(ann.id, ann.name, ann.source_id, ann.birthday))
        // Events keep provider order. The birthday with a year is repeating and keeps its year;
        // the yearless anniversary is not repeating.
        assertEquals(listOf("14 March 1990/Birthday/true", "20 June/Anniversary/false"), ann.events!!.map { "${it.date}/${it.name}/${it.repeating}" })
        assertEquals(listOf("5550101"), ann.phones!!.map { it.number })
        assertEquals(listOf("ann@example.com"), ann.emails!!.map { it.email })
        assertEquals(listOf("24 December"), bob.events!!.map { it.date })
        assertEquals(listOf("bob@example.com", "bob@example.org"), bob.emails!!.map { it.email })
        assertTrue(SettingsStore.isPhoneImportEnabled(app))
        assertEquals(3, widgetRows())
    }

    @Test
    fun reSyncMergesAnAlreadyImportedContactWithItsStoredCopy() {
        sync()
        // Later the user adds an event of their own to the imported contact in the app.
        getRealmInstance().use { realm ->
            realm.executeTransaction { r ->
                r.where(Person2::class.java).equalTo(Person2.idField, "1").findFirst()!!.events!!
                        .add(EventEntry("n1", "1", "26 July", 0, "Name day", personName = "Ann Lee"))
            }
        }
        // Only the second sync's results are checked after this point.
        results.clear()

        sync()

        assertEquals(SyncStatus.SUCCESS, results.last().status)
        assertEquals(listOf("Ann Lee", "Bob Ray"), persons().map { it.name })
        val (ann, bob) = persons()
        // The event added in the app survives the re-sync, placed after the imported ones, and
        // neither the events nor the phone are duplicated.
        assertEquals(listOf("Birthday", "Anniversary", "Name day"), ann.events!!.map { it.name })
        assertEquals(listOf("5550101"), ann.phones!!.map { it.number })
        assertEquals(listOf("24 December"), bob.events!!.map { it.date })

        // An event added on the phone later comes in with the next sync.
        ContactsStandIn.add(24, 2, "Bob Ray", Event.CONTENT_ITEM_TYPE, "2015-09-12", Event.TYPE_ANNIVERSARY)
        // A row added to the shared list after setup is returned by the next query, so the new
        // anniversary is appended to the stored events.
        sync()
        assertEquals(listOf("24 December", "12 September 2015"), persons()[1].events!!.map { it.date })

        // A contact the app has merged takes the name it is given on the phone later.
        getRealmInstance().use { realm ->
            realm.executeTransaction { r -> r.where(Person2::class.java).equalTo(Person2.idField, "2").findFirst()!!.notified = true }
        }
        // The row maps are read-only, so each of contact 2's rows is replaced by a copy with the
        // new display name.
        ContactsStandIn.rows.replaceAll { if (it[Data.CONTACT_ID] == "2") it + (Data.DISPLAY_NAME to "Bob Rayner") else it }
        // Even with notified set on the stored copy, the re-sync takes the new name.
        sync()
        assertEquals(listOf("Ann Lee", "Bob Rayner"), persons().map { it.name })
    }
}
