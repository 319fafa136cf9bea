/*
 * Runs the create-event screen by combining Realm storage and contact lookup. Loads run on the io
 * scheduler where a scheduler is set, and their results are delivered to the view on the main
 * thread. saveEvent can copy a photo before storing the person. Every Rx subscription goes into
 * one CompositeSubscription, which detach tears down before closing Realm.
 */
package com.calrera.bdayreminder.ui.newevent

import android.content.Context
import android.net.Uri
import com.squareup.picasso.Picasso
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.schedulers.RxSchedulers
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.calendar.logDebug
import com.calrera.bdayreminder.calendar.logException
import com.calrera.bdayreminder.model2.Person2 as Person
import com.calrera.bdayreminder.data.realm.RealmDataStore
import com.calrera.bdayreminder.data.source.repository.ContactRepository
import com.calrera.bdayreminder.data.ContactEventMapper
import com.calrera.bdayreminder.helpers.ImageManager
import io.realm.Realm
import rx.Single
import rx.subscriptions.CompositeSubscription

class NewEventPresenter(override val context: Context,
                                                            val view: CreateEventContract.CreateEventView) : RealmDataStore, ContactRepository,
    CreateEventContract.CreateEventPresenter {

    /**
     * Realm is opened only on its first use.
     */
    override val mRealm: Realm by lazy { getRealmInstance() }
    override val manager by lazy { ContactEventMapper(context) }
    /**
     * Reading manager here runs its lazy initializer during construction, and calendarSource
     * refers to that same mapper instance.
     */
    override val calendarSource = manager
    private val mSubscriptions by lazy { CompositeSubscription() }

    override fun onPersonSelected(id: String) {
        // The lookup runs synchronously on the caller's thread.
        val person = findPersonById(id)
        view.showPerson(person)
    }

    override fun attach() {

    }

    override fun detach() {
        mSubscriptions.clear()
        // After unsubscribe, a CompositeSubscription unsubscribes anything added later at once, so
        // this presenter cannot load again after detach.
        mSubscriptions.unsubscribe()
        closeRealm()
    }

    override fun loadPersons() {
        // clear unsubscribes every subscription held so far, including a photo copy or contact
        // load still running.
        mSubscriptions.clear()
        var subscription = getAllPersons()
                .observeOn(RxSchedulers.mainThreadScheduler)
                .subscribe({persons ->
                    view.showPersons(persons)
                }, {
                    // Errors are only logged; the view is left as it was.
                    logDebug("Internal error")
                })
        mSubscriptions.add(subscription)
    }

    override fun saveEvent(ctx: Context, person: Person, fileUri: Uri?) {
        view.showProgress()

        if (fileUri == null) {
            // Without a photo, the person is saved at once on the calling thread.
            saveNewPerson(person)
        } else {
            var subscription = copyPhoto(ctx, fileUri, person)
                    .subscribeOn(RxSchedulers.ioScheduler)
                    .observeOn(RxSchedulers.mainThreadScheduler)
                    .subscribe(this::saveNewPerson, {
                        view.hideProgress()
                        logException(it, "Failed to copy the photo")
                    })
            mSubscriptions.add(subscription)
        }
    }

    override fun loadContactFromUri(uri: Uri) {
        view.showProgress()
        // Starting a contact load cancels any earlier pending load or copy.
        mSubscriptions.clear()

        var subscription = singlePersonFromUri(uri)
                .subscribeOn(RxSchedulers.ioScheduler)
                .observeOn(RxSchedulers.mainThreadScheduler)
                .subscribe({ person ->
                    view.hideProgress()
                    if (person != null) {
                        view.showPerson(person)
                    } else {
                        // A URI that yields no person is reported to the view in the same way as a
                        // failure.
                        view.onRangeChanged(R.string.err_phone_contact, 6)
                    }
                }, {
                    view.hideProgress()
                    view.onRangeChanged(R.string.err_phone_contact, 6)
                })
        mSubscriptions.add(subscription)
    }

    private fun saveNewPerson(person: Person) {
        // Progress is hidden in both outcomes, but the view closes only after a successful save.
        savePerson(person, {
            view.hideProgress()
            view.close()
        }, {
            view.hideProgress()
            logException(it, "Check this error")
        })
    }

    private fun copyPhoto(ctx: Context, uri: Uri, person: Person): Single<Person> = Single.fromCallable {
        if (!person.birthday.isNullOrEmpty()) {
            // Invalidate stored image cache
            Picasso.with(ctx).invalidate(person.birthday)
        }
        // Store new image
        val path = ImageManager().saveImageFromUri(ctx, uri, person.id!!)
        // Invalidate again for new path
        Picasso.with(ctx).invalidate(path)
        person.birthday = path
        // Return our person
        person
    }

    private fun singlePersonFromUri(uri: Uri): Single<Person?> = Single.fromCallable {
        // fromCallable defers the lookup until subscription, so it runs on the io scheduler chosen
        // by the caller.
        getPersonFromUri(uri)
    }
}
