/*
 * Tests RealmDataStore through an anonymous object whose mRealm is the default Realm and whose
 * calendarSource is a ContactEventMapper. The file also provides two helpers that other tests
 * reuse: person builds an unmanaged Person2 with phones, e-mails and birthday events, and
 * clearStore empties the four model tables. setUp clears the store before each test. Saves and
 * deletes report through callbacks that run only once the main looper is idled.
 */
package com.calrera.bdayreminder.data.realm

import android.os.Looper.getMainLooper
import org.robolectric.RuntimeEnvironment
import com.calrera.bdayreminder.data.ContactEventMapper
import com.calrera.bdayreminder.model2.EmailEntry
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.model2.Phone
import com.calrera.bdayreminder.sync.SyncType
import io.realm.Realm
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Phone and e-mail ids are the person id joined to the value, so the same number under two people
 * gets two distinct ids. Every event is a "Birthday" of type 3 that carries the person's name.
 */
fun person(id: String, name: String, source: SyncType = SyncType.PHONE, phones: List<String> = emptyList(), emails: List<String> = emptyList(), vararg events: Pair<String, String>) =
    Person2(id = id, name = name, source_id = source.code,
        phones = RealmList(*phones.map { Phone(id = "$id-$it", contact_id = id, number = it) }.toTypedArray()),
        emails = RealmList(*emails.map { EmailEntry(id = "$id-$it", contactId = id, email = it) }.toTypedArray()),
        events = RealmList(*events.map { (eventId, date) -> EventEntry(id = eventId, contactId = id, date = date, type = 3, name = "Birthday", personName = name) }.toTypedArray()))

/**
 * A single transaction deletes every row of Person2, EventEntry, Phone and EmailEntry.
 */
fun clearStore() = Realm.getDefaultInstance().use { realm ->
    realm.executeTransaction { r ->
        listOf(Person2::class.java, EventEntry::class.java, Phone::class.java, EmailEntry::class.java).forEach { r.where(it).findAll().deleteAllFromRealm() }
    }
}

@RunWith(RobolectricTestRunner::class)
class RealmDataStoreTest {
    private val store = object : RealmDataStore {
        override val calendarSource = ContactEventMapper(RuntimeEnvironment.getApplication())
        override val mRealm: Realm = Realm.getDefaultInstance()
    }

    @Before
    fun setUp() = clearStore()

    /**
     * The success callback sets the flag and the error callback rethrows, so a failed save fails
     * the test; idling lets the callback run before the check.
     */
    private fun save(person: Person2) {
        var saved = false
        with(store) { savePerson(person, { saved = true }, { throw it }) }
        shadowOf(getMainLooper()).idle()
        assertTrue(saved)
    }

    /**
     * Counts the rows of one model class in the store.
     */
    private fun stored(type: Class<out io.realm.RealmModel>) = store.mRealm.where(type).findAll().size

    @Test
    fun savingAPersonReplacesTheStoredOne() {
        save(person("p1", "Ann", phones = listOf("111"), emails = listOf("a@x.org"), events = *arrayOf("e1" to "07 March 1990")))
        // The second save reuses id "p1". The counts of one person, one event, one phone and no
        // e-mail show that the old person's rows are removed rather than added to.
        save(person("p1", "Ann Lee", phones = listOf("222"), events = *arrayOf("e2" to "08 March")))
        val saved = with(store) { findPersonById("p1") }
        assertEquals("Ann Lee", saved.name)
        assertEquals(listOf("222"), saved.phones!!.map { it.number })
        assertEquals(listOf(1, 1, 1, 0), listOf(stored(Person2::class.java), stored(EventEntry::class.java), stored(Phone::class.java), stored(EmailEntry::class.java)))
    }

    @Test
    fun deletingTheLastEventDeletesItsPerson() {
        save(person("p1", "Ann", phones = listOf("111"), events = *arrayOf("e1" to "07 March", "e2" to "09 May")))
        // Ann still has e2, so deleting e1 leaves her in the store.
        with(store) { deleteEventAndUnusedPerson("e1", {}, { throw it }) }
        shadowOf(getMainLooper()).idle()
        assertEquals(1, stored(Person2::class.java))
        with(store) { deleteEventAndUnusedPerson("e2", {}, { throw it }) }
        shadowOf(getMainLooper()).idle()
        // Deleting the last event removes the person together with its phones.
        assertEquals(listOf(0, 0, 0), listOf(stored(Person2::class.java), stored(EventEntry::class.java), stored(Phone::class.java)))
    }

    @Test
    fun mergingKeepsOnePersonWithBothSets() {
        save(person("p1", "Ann", SyncType.PHONE, listOf("111"), listOf("a@x.org"), "e1" to "07 March 1990"))
        save(person("f1", "Ann Lee", SyncType.FACEBOOK, listOf("222"), emptyList(), "e2" to "09 May"))
        val a = with(store) { findPersonById("p1") }
        val b = with(store) { findPersonById("f1") }
        // The Single is awaited on the calling thread; as with the mapper, the Facebook person's
        // id survives.
        val merged = with(store) { mergeContacts(a, b) }.toBlocking().value()
        assertEquals("f1", merged.id)
        val stored = store.mRealm.where(Person2::class.java).findAll().single()
        assertEquals(setOf("111", "222"), stored.phones!!.map { it.number }.toSet())
        assertEquals(listOf("a@x.org"), stored.emails!!.map { it.email })
        assertEquals(setOf("e1", "e2"), stored.events!!.map { it.id }.toSet())
        // The merge leaves just two event rows, so no copies of the events are left behind.
        assertEquals(2, stored(EventEntry::class.java))
    }

    @Test
    fun updatesTheNoteAndReminderOfAnEvent() {
        save(person("p1", "Ann", events = *arrayOf("e1" to "07 March")))
        // The value is read back without idling the looper, so the write is already applied when
        // the call returns.
        with(store) { updateEventNote("e1", "Buy flowers", false) }
        val event = store.mRealm.where(EventEntry::class.java).equalTo(EventEntry.ID, "e1").findFirst()!!
        assertEquals("Buy flowers" to false, event.description to event.enabled)
    }

    @Test
    fun sortsTheEventListWithItsDiff() {
        // Names, dayOfYear and rowId are each in a different order, so every sort can be told
        // apart.
        val events = listOf(EventEntry(id = "a", personName = "Cy", dayOfYear = 40).apply { rowId = 2 },
            EventEntry(id = "b", personName = "Al", dayOfYear = 300).apply { rowId = 9 },
            EventEntry(id = "c", personName = "Bo", dayOfYear = 10).apply { rowId = 5 })
        // Each sort emits a pair: the sorted list and a DiffUtil result.
        val byName = with(store) { calculateDiffByName(events) }.toBlocking().single()
        assertEquals(listOf("b", "c", "a"), byName.first.map { it.id })
        // Sorting by date gives the rowId order 2, 5, 9, while sorting by key below gives the
        // dayOfYear order 10, 40, 300.
        assertEquals(listOf("a", "c", "b"), with(store) { calculateDiffByDate(events) }.toBlocking().single().first.map { it.id })
        assertEquals(listOf("c", "a", "b"), with(store) { calculateDiffByKey(events) }.toBlocking().single().first.map { it.id })
        val moves = ArrayList<Pair<Int, Int>>()
        byName.second.dispatchUpdatesTo(object : android.support.v7.util.ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) = Unit
            override fun onRemoved(position: Int, count: Int) = Unit
            override fun onMoved(fromPosition: Int, toPosition: Int) { moves.add(fromPosition to toPosition) }
            override fun onChanged(position: Int, count: Int, payload: Any?) = Unit
        })
        // The name sort's diff must report at least one move.
        assertTrue(moves.isNotEmpty())
        // Sorting writes nothing to the store.
        assertNull(store.mRealm.where(Person2::class.java).findFirst())
    }
}
