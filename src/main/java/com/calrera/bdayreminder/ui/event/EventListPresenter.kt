/*
 * Merges contacts, deletes events and re-sorts the event list, then reports each result to the
 * view on the main thread. Merge and sort share one CompositeSubscription and clear it before
 * starting, so starting either one cancels whichever is still running. attach does nothing. detach
 * must come last because it closes the Realm and unsubscribes the container for good.
 */
package com.calrera.bdayreminder.ui.event

import android.content.Context
import android.support.v7.util.DiffUtil
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.calendar.logException
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.Person2 as Person
import com.calrera.bdayreminder.data.realm.RealmDataStore
import com.calrera.bdayreminder.data.ContactEventMapper
import com.calrera.bdayreminder.schedulers.RxSchedulers
import io.realm.Realm
import rx.subscriptions.CompositeSubscription

class EventListPresenter(ctx: Context, private val view: EventListContract.EventListView) : RealmDataStore, EventListContract.EventListPresenter {

    /**
     * Opened on first use, not at construction.
     */
    override val mRealm: Realm by lazy { getRealmInstance() }
    override val calendarSource: ContactEventMapper? by lazy { ContactEventMapper(ctx) }
    private val subscriptions = CompositeSubscription()

    override fun attach() {
    }

    override fun onEventUpdated(selectedPerson: Person, mergeWithPerson: Person) {
        view.showLoading()
        // Drops a pending merge or sort so only this job reaches the view.
        subscriptions.clear()
        val subscription = mergeContacts(selectedPerson, mergeWithPerson)
                .subscribeOn(RxSchedulers.ioScheduler)
                .observeOn(RxSchedulers.mainThreadScheduler)
                .subscribe({ view.hideLoading(); view.onEventsUpdated() }, { ex: Throwable ->
                    view.hideLoading()
                    logException(ex, "Failed to merge contacts")
                    view.onRangeChanged(R.string.err_merge, 6)
                })
        subscriptions.add(subscription)
    }

    override fun deleteEvent(eventId: String, position: Int) {
        // Unlike merge and sort, deletion is not tracked in subscriptions and shows no loading
        // state; the lambda taking a Throwable handles failure.
        deleteEventAndUnusedPerson(eventId, {
            view.onEventRemoved(position)
            view.onRangeChanged(R.string.success_event_delete, 7)
        }, { ex: Throwable ->
            logException(ex, "Failed to delete event")
            view.onRangeChanged(R.string.err_event_delete, 6)
        })
    }

    override fun onEventsSorted(oldList: List<EventEntry>, type: SortOrder) {
        view.showLoading()
        subscriptions.clear()
        val subscription = sortEventsBy(oldList, type)
                .subscribeOn(RxSchedulers.computationScheduler)
                .observeOn(RxSchedulers.mainThreadScheduler).
                subscribe({ result: Pair<List<EventEntry>, DiffUtil.DiffResult> ->
                    view.showEvents(result.first, result.second)
                    view.hideLoading()
                }, { e: Throwable ->
                    view.hideLoading()
                    logException(e, "Sorting failed")
                })
        subscriptions.add(subscription)
    }

    /**
     * As a when expression over the enum it must stay exhaustive, so a new SortOrder value won't
     * compile until it gets a branch here.
     */
    private fun sortEventsBy(list: List<EventEntry>, sortOrder: SortOrder) = when (sortOrder) {
        SortOrder.DAYS_LEFT -> calculateDiffByDate(list)
        SortOrder.NAME -> calculateDiffByName(list)
        SortOrder.BIRTHDAY -> calculateDiffByKey(list)
    }

    override fun detach() {
        closeRealm()
        subscriptions.clear()
        // After unsubscribe, anything added is unsubscribed at once, so the presenter cannot be
        // reused after detach.
        subscriptions.unsubscribe()
    }

}
