package com.calrera.bdayreminder.ui.event

import android.content.Context
import android.support.v4.content.AsyncTaskLoader
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.data.ContactEventMapper
import com.calrera.bdayreminder.model2.EventEntry
import io.realm.Realm
import io.realm.RealmResults
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.info
import java.util.Comparator

class EventLoader(ctx: Context) : AsyncTaskLoader<List<EventEntry>>(ctx), AnkoLogger {

  private var events: List<EventEntry>? = null
  private val mContactManager: ContactEventMapper by lazy {
    ContactEventMapper(context)
  }


  /**
   * Perform data loading.
   */
  override fun loadInBackground(): List<EventEntry> {
    debug { "Loading event data in background" }

    // The Realm instance is closed when this block ends, so only detached copies may leave it.
    getRealmInstance().use { realm ->
      val eventQuery = queryByType(id, realm)
      if (eventQuery.isEmpty()) {
        debug { "No event found in app database" }
        return ArrayList<EventEntry>()
      }

      // Detached copies can be modified and read after the Realm is closed, unlike the live query
      // results.
      val events = realm.copyFromRealm(eventQuery).toMutableList()

      info { "${events.size} events found in database" }

      events.forEach {
        it.logger = mContactManager.resolveContact(realm, it)
        // rowId holds the days left until the event; 0 is today.
        it.rowId = mContactManager.daysUntilBirthdayOrZero(it.date!!)
      }


      // Loader id 1001 sorts the loaded events in memory
      if (id == 1001) {
        // Lists of zero or one element are already in order.
        if (events.size > 1) {
          events.sortWith(EventTimeComparator())
        }
      }

      return events

    }
  }

  /**
   * Called when there is new data to deliver to the client.
   * The super class will take care of delivering it; the implementation here just adds a little more logic.
   */
  override fun deliverResult(data: List<EventEntry>?) {
    debug { "Delivering result" }
    // A result arriving after reset is released rather than kept.
    if (isReset && (data != null)) {
      releaseResources(data)
      return
    }

    // The previous dataset is released after the new one is stored.
    val oldEvents = events
    events = data

    if (isStarted) {
      // If the Loader is in a started state, the client can retrieve the results directly and immediately after this.
      super.deliverResult(data)
    }

    if (oldEvents != null) {
      releaseResources(oldEvents)
    }

  }

  /**
   * This is where we kick off our initial data load.
   */
  override fun onStartLoading() {
    debug { "Start to load" }
    // Cached results are delivered at once; a reload still follows if content changed.
    events?.let { deliverResult(it) }

    val takeContentChanged = takeContentChanged()
    // takeContentChanged() clears the flag, so it is read once and stored before the check.
    if ((events == null) || takeContentChanged) {
      // If internal data has changed or we have nothing to give, force a load.
      forceLoad()
    }

  }

  /**
   * Called when Loader stopped.
   * There is no need to deliver results at this point, so the running load is cancelled.
   */
  override fun onStopLoading() {
    debug { "Stop loading" }
    cancelLoad()
  }


  override fun onCanceled(data: List<EventEntry>?) {
    debug { "Cancel loading" }
    super.onCanceled(data)
    // A cancelled load's result is never delivered, so it is released here.
    releaseResources(data)
  }

  /**
   *  Before the loader is destroyed, clean up all resources that are referenced before.
   *  This is the place to do so.
   *  Calls `onStopLoading()` to ensure loader no longer running
   */
  override fun onReset() {
    debug { "Reset loading" }
    super.onReset()
    // The running load is cancelled before the cached list is released and cleared.
    onStopLoading()

    events?.let { releaseResources(it) }
    events = null
  }

  // After the application is finished using these data, the resource is released.
  private fun releaseResources(data: List<EventEntry>?) {
    debug { "Release resources" }
    // Our current release method doesn't need to do anything,
    //  but if you have a cursor, this is where it will close
  }


  // The loader id selects which query is used
  private fun queryByType(type: Int, realm: Realm): RealmResults<EventEntry> {
    // Ids other than 2001 and 3001 return all entries unsorted; id 1001 is sorted later in memory.
    return when (type) {
      2001 -> realm.where(EventEntry::class.java).findAllSorted(EventEntry.PERSON_NAME)
      3001 -> realm.where(EventEntry::class.java).findAllSorted(EventEntry.DAY_OF_YEAR)
      else -> realm.where(EventEntry::class.java).findAll()
    }
  }


  class EventTimeComparator : Comparator<EventEntry> {
    override fun compare(left: EventEntry, right: EventEntry): Int {
      // Orders by rowId, ascending.
      return compareValues(left.rowId, right.rowId)
    }
  }
}
