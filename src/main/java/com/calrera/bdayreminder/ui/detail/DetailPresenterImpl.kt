/*
 * Implements the detail presenter on top of RealmDataStore, giving it a lazily opened Realm and a
 * ContactEventMapper as its calendar source. Note updates go straight to the store's helper, and
 * deletion reports back to the view with a refresh and a message. Merging runs as an Rx
 * subscription held in a CompositeSubscription, and detach closes the Realm and unsubscribes that
 * composite, so subscriptions added to it afterwards are unsubscribed at once.
 */
package com.calrera.bdayreminder.ui.detail

import android.content.Context
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.schedulers.RxSchedulers
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.calendar.logException
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.data.realm.RealmDataStore
import com.calrera.bdayreminder.data.ContactEventMapper
import com.calrera.bdayreminder.ui.detail.DetailContract.DetailPresenter
import com.calrera.bdayreminder.ui.detail.DetailContract.DetailView
import io.realm.Realm
import rx.subscriptions.CompositeSubscription

class DetailPresenterImpl(private val context: Context,
                          private val view: DetailView
) : RealmDataStore, DetailPresenter {

        override val mRealm: Realm by lazy {
                getRealmInstance()
        }

        private val mContactManager: ContactEventMapper by lazy { ContactEventMapper(context) }
        private val subscriptions = CompositeSubscription()

        override fun deleteEvent(eventId: String) {
                // On success the view reloads its data before showing the confirmation, and on
                // failure the error is logged and only a message is shown.
                deleteEventAndUnusedPerson(eventId, {
                        view.refreshData()
                        view.onRangeChanged(R.string.success_event_delete, 7)
                }, {
                        logException(it, "Failed to delete event, check issue!!!")
                        view.onRangeChanged(R.string.err_event_delete, 6)
                })
        }
        /**
         * Exposes the lazily built mapper to RealmDataStore, which reads this property rather than
         * the private field.
         */
        override val calendarSource: ContactEventMapper get() = mContactManager

        override fun updateNote(id: String, note: String, notified: Boolean) {
                updateEventNote(id, note, notified)
        }

        override fun mergeContacts(selectedPerson: Person2, mergeWithPerson: Person2) {
                view.showLoading()
                // Clearing first unsubscribes any merge still in flight, so only the latest
                // request can close the screen or report an error.
                subscriptions.clear()
                // The merge runs on the io scheduler and its result is delivered on the main
                // thread, where the view is closed once it succeeds; a failure ends the loading
                // with an error message.
                val subscription = (this as RealmDataStore).mergeContacts(selectedPerson, mergeWithPerson)
                        .subscribeOn(RxSchedulers.ioScheduler)
                        .observeOn(RxSchedulers.mainThreadScheduler)
                        .subscribe({ view.closeScreen() }, {
                                logException(it, "Failed to merge contacts")
                                // The loading indicator is hidden only on failure, because success
                                // closes the screen instead.
                                view.hideProgress()
                                view.onRangeChanged(R.string.err_merge, 6)
                        })
                // Kept so that detach, or a later merge, can unsubscribe it before it reaches the
                // view.
                subscriptions.add(subscription)
        }

        override fun attach() {

        }

        override fun detach() {
                closeRealm()
                // Clearing before unsubscribing drops any pending merge, and after unsubscribe the
                // composite unsubscribes anything added to it immediately.
                subscriptions.clear()
                subscriptions.unsubscribe()
        }

}
