/*
 * Wraps a Realm database of persons and their events in read, write and list-sorting helpers. They
 * are extensions on RealmDataStore, so an implementer only supplies mRealm and calendarSource.
 * Most writes run as async transactions on mRealm and report back through the success and error
 * callback adapters; the merge runs inside a Single that opens its own realm. Reads turn async
 * query results into Observables, skip the not-yet-loaded emission, and detach rows with
 * copyFromRealm before passing them on. The diff helpers sort an event list and compute a DiffUtil
 * result between its original and sorted order.
 */
package com.calrera.bdayreminder.data.realm

import android.support.v7.util.DiffUtil
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.schedulers.RxSchedulers
import com.calrera.bdayreminder.data.ContactEventMapper
import com.calrera.bdayreminder.model2.EventEntry as Event
import com.calrera.bdayreminder.model2.Person2 as Person
import com.calrera.bdayreminder.ui.calendar.MonthlyEvent
import com.calrera.bdayreminder.ui.event.EventDiffCallback
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import java.util.concurrent.Callable
import rx.Observable
import rx.Single
import rx.functions.Func1
import rx.functions.Func2

interface RealmDataStore {
    /**
     * Nullable, but mergeContacts and getEventsForDate dereference it with !!, so it must be set
     * before either runs.
     */
    val calendarSource: ContactEventMapper?
    val mRealm: Realm
        /**
         * An async query first emits results whose isLoaded is false; this filter drops that
         * emission so later steps only see finished data.
         */
        private object LoadedPersonFilter : Func1<RealmResults<Person>, Boolean> {
            override fun call(t: RealmResults<Person>): Boolean {
                return isLoaded(t)
            }

            fun isLoaded(data: RealmResults<Person>): Boolean {
                return data.isLoaded()
            }
        }


        object LoadedEventFilter : Func1<RealmResults<Event>, Boolean> {
            override fun call(t: RealmResults<Event>): Boolean {
                return isLoaded(t)
            }

            fun isLoaded(data: RealmResults<Event>): Boolean {
                return data.isLoaded()
            }
        }


        /**
         * Orders events by dayOfYear, ascending.
         */
        object ByKeyComparator : Func2<Event, Event, Int> {


            override fun call(o1: Event, o2: Event): Int {
                return compare(o1, o2)
            }

            fun compare(d1: Event, d2: Event): Int {
                return d1.dayOfYear.compareTo(d2.dayOfYear)
            }
        }


        /**
         * Orders events by rowId, ascending.
         */
        object ByDayComparator : Func2<Event, Event, Int> {


            override fun call(o1: Event, o2: Event): Int {
                return compare(o1, o2)
            }

            fun compare(d1: Event, d2: Event): Int {
                return d1.rowId.compareTo(d2.rowId)
            }
        }


        /**
         * A null personName on either event throws here, which ends the sorting Observable with an
         * error.
         */
        object ByNameComparator : Func2<Event, Event, Int> {


            override fun call(o1: Event, o2: Event): Int {
                return compare(o1, o2)
            }

            fun compare(d1: Event, d2: Event): Int {
                return d1.personName!!.compareTo(d2.personName!!)
            }
        }


        fun RealmDataStore.findPersonById(id: String): Person {
            // The cast fails when no row has this id, so callers get an exception, not null.
            val result = mRealm.where(Person::class.java).equalTo(Person.idField, id).findFirst() as Person
            // The detached copy stays readable after the realm closes but no longer tracks later
            // database changes.
            val copy = mRealm.copyFromRealm(result)

            return copy
        }

        fun RealmDataStore.savePerson(
            person: Person,
            onSuccess: () -> Unit,
            onError: (Throwable) -> Unit
        ) {
            // The old person is removed with its phones, emails and events before the new graph is
            // inserted. Child rows the new object no longer references therefore do not linger
            // unowned.
            mRealm.executeTransactionAsync(Realm.Transaction { realm ->
                val rPerson = realm.where(Person::class.java).equalTo(Person.idField, person.id).findFirst()
                if (rPerson != null) {
                    rPerson.phones?.deleteAllFromRealm()
                    rPerson.emails?.deleteAllFromRealm()
                    rPerson.events?.deleteAllFromRealm()
                    RealmObject.deleteFromRealm(rPerson)
                }

                realm.copyToRealmOrUpdate(person)
            }, SuccessCallbackAdapter(onSuccess), ErrorCallbackAdapter(onError))
        }

        // Removes both source contacts from a fresh realm and stores the merged one in their place.
        fun RealmDataStore.mergeContacts(
            selectedContact: Person,
            mergeWithContact: Person
        ): Single<Person> {
            // Nothing runs until subscription. The work then happens on the subscribing thread,
            // with a realm opened there and closed by use.
            return Single.fromCallable(Callable {
                val mergedContact = calendarSource!!.mergeContact(selectedContact, mergeWithContact)
                getRealmInstance().use { realm ->
                    realm.executeTransaction(Realm.Transaction {
                        // Each lookup throws when the id is missing, and the exception cancels the
                        // whole transaction. If both contacts share one id, the second lookup
                        // finds nothing, because the first step already deleted that row.
                        var storedContact = realm.where(Person::class.java).equalTo(Person.idField, selectedContact.id).findFirst() as Person
                        storedContact.emails?.deleteAllFromRealm()
                        storedContact.phones?.deleteAllFromRealm()
                        storedContact.events?.deleteAllFromRealm()
                        RealmObject.deleteFromRealm(storedContact)

                        storedContact = realm.where(Person::class.java).equalTo(Person.idField, mergeWithContact.id).findFirst() as Person
                        storedContact.emails?.deleteAllFromRealm()
                        storedContact.phones?.deleteAllFromRealm()
                        storedContact.events?.deleteAllFromRealm()
                        RealmObject.deleteFromRealm(storedContact)

                        realm.copyToRealmOrUpdate(mergedContact)
                    })
                    // The unmanaged merged object is returned, not the managed copy, so it can be
                    // used after the realm closes.
                    mergedContact
                }
            })
        }

        // Deletes the event, and its person as well once that person has no events left.
        fun RealmDataStore.deleteEventAndUnusedPerson(
            id: String,
            onSuccess: () -> Unit,
            onError: (Throwable) -> Unit
        ) {
            // Runs off the caller's thread. A missing event or person throws, and onError receives
            // the exception.
            mRealm.executeTransactionAsync(Realm.Transaction { realm ->
                val rEntry = realm.where(Event::class.java).equalTo(Event.ID, id).findFirst() as Event
                // Read before deletion, because a deleted RealmObject can no longer be accessed.
                val contactId = rEntry.contactId
                RealmObject.deleteFromRealm(rEntry)

                val rContact = realm.where(Person::class.java).equalTo(Person.idField, contactId).findFirst() as Person
                // Realm drops deleted objects from RealmLists, so the just-deleted event no longer
                // counts. A person whose events list is null is kept.
                if (rContact.events?.isEmpty() == true) {
                    rContact.phones?.deleteAllFromRealm()
                    rContact.emails?.deleteAllFromRealm()
                    RealmObject.deleteFromRealm(rContact)
                }
            }, SuccessCallbackAdapter(onSuccess), ErrorCallbackAdapter(onError))
        }

        fun RealmDataStore.updateEventNote(id: String, note: String, enabled: Boolean) {
            // Synchronous on mRealm's thread. It throws if no event has this id.
            mRealm.executeTransaction(Realm.Transaction { realm ->
                val entry = realm.where(Event::class.java).equalTo(Event.ID, id).findFirst() as Event
                entry.description = note
                entry.enabled = enabled
            })
        }

        fun RealmDataStore.getAllPersons(): Observable<List<Person>> {
            // Emits again whenever the Person table changes, each time as a fresh detached list.
            return mRealm.where(Person::class.java).findAllAsync().asObservable()

                .filter(LoadedPersonFilter)
                .map { data ->
                    mRealm.copyFromRealm(data)
                }
        }


        fun RealmDataStore.calculateDiffByKey(oldList: List<Event>): Observable<Pair<List<Event>, DiffUtil.DiffResult>> {
            // Diffs the input against a sorted copy of itself, so the DiffResult only describes
            // moves. For example, dayOfYear values 40, 10, 25 become 10, 25, 40, and the diff
            // moves the first item to the end.
            return Observable.from(oldList)
                .toSortedList(ByKeyComparator)
                .map { newList ->
                    val diff = DiffUtil.calculateDiff(
                        EventDiffCallback(
                            oldList,
                            newList
                        )
                    )
                    Pair<List<Event>, DiffUtil.DiffResult>(
                        newList,
                        diff
                    )
                }
        }


        fun RealmDataStore.calculateDiffByDate(oldList: List<Event>): Observable<Pair<List<Event>, DiffUtil.DiffResult>> {
            // Same as calculateDiffByKey, but the order comes from rowId.
            return Observable.from(oldList)
                .toSortedList(ByDayComparator)
                .map { newList ->
                    val diff = DiffUtil.calculateDiff(
                        EventDiffCallback(
                            oldList,
                            newList
                        )
                    )
                    Pair<List<Event>, DiffUtil.DiffResult>(
                        newList,
                        diff
                    )
                }
        }


        fun RealmDataStore.calculateDiffByName(oldList: List<Event>): Observable<Pair<List<Event>, DiffUtil.DiffResult>> {
            // Same as calculateDiffByKey, but sorted by personName. Any null name fails the whole
            // Observable.
            return Observable.from(oldList)
                .toSortedList(ByNameComparator)
                .map { newList ->
                    val diff = DiffUtil.calculateDiff(
                        EventDiffCallback(
                            oldList,
                            newList
                        )
                    )
                    Pair<List<Event>, DiffUtil.DiffResult>(
                        newList,
                        diff
                    )
                }
        }


        fun RealmDataStore.getEventsForDate(date: CalendarDay): Observable<MonthlyEvent> {
            // Results arrive sorted by DAY_OF_YEAR. They are copied out of the realm before
            // observeOn, because managed rows cannot be read on the io thread where
            // buildCalendarEvents runs.
            return mRealm.where(Event::class.java)
                .findAllSortedAsync(Event.DAY_OF_YEAR)
                .asObservable()
                .filter(LoadedEventFilter)
                .flatMap({ Observable.just(mRealm.copyFromRealm(it)) })
                .observeOn(RxSchedulers.ioScheduler)
                .map({ calendarSource!!.buildCalendarEvents(date, it) })
        }

        fun RealmDataStore.closeRealm() {
            // After this, no helper that uses mRealm may be called.
            mRealm.close()
        }

}
