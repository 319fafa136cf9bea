package com.calrera.bdayreminder.ui.detail

import android.content.Context
import android.support.v4.content.AsyncTaskLoader
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.data.ContactEventMapper
import com.calrera.bdayreminder.helpers.ContactActions
import com.calrera.bdayreminder.model2.EventEntry

/**
 * Loads one event as a detached copy, with its contact attached (logger) and the days left until it
 * (rowId).
 */
class EventDetailLoader(ctx: Context, private val eventId: String) : AsyncTaskLoader<EventDetails>(ctx) {

    private var details: EventDetails? = null
    private val mContactManager: ContactEventMapper by lazy { ContactEventMapper(context) }

    /**
     * The copy is detached, so the event and contact stay readable after use closes the realm.
     */
    override fun loadInBackground(): EventDetails = getRealmInstance().use { realm ->
        val event = realm.copyFromRealm(realm.where(EventEntry::class.java).equalTo(EventEntry.ID, eventId).findFirst())
        val contact = mContactManager.resolveContact(realm, event)
        event.logger = contact
        // Throws if the stored event has no date.
        event.rowId = mContactManager.daysUntilBirthdayOrZero(event.date!!)
        // The contact's other events, this one left out by id, each formatted from its name and
        // date.
        val otherEvents = contact.events.orEmpty().filter { it.id != eventId }
                .map { context.getString(R.string.event_date_template, it.name, it.date) }
        EventDetails(event, otherEvents, ContactActions(context).getContactActions(contact))
    }

    override fun deliverResult(data: EventDetails?) {
        // Cached even while stopped, so onStartLoading can hand it over on the next start.
        details = data
        if (isStarted) super.deliverResult(data)
    }

    override fun onStartLoading() {
        // A loaded result is delivered again at once; a load runs when there is none or the
        // content changed.
        val cached = details
        if (cached == null || takeContentChanged()) forceLoad() else deliverResult(cached)
    }

    override fun onStopLoading() {
        cancelLoad()
    }

    /**
     * Dropping the cache makes the next start load afresh.
     */
    override fun onReset() {
        onStopLoading()
        details = null
    }
}
