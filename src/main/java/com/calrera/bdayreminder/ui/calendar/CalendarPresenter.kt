/*
 * Loads a month's events for the calendar screen and passes them to the view, showing progress
 * while a query runs. Each load clears earlier subscriptions, then delivers results on the
 * main-thread scheduler. On error, it hides progress and reports a string resource to the view.
 * The Realm is opened lazily on first use and closed on detach.
 */
package com.calrera.bdayreminder.ui.calendar

import android.content.Context
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.schedulers.RxSchedulers
import com.calrera.bdayreminder.data.ContactEventMapper
import com.calrera.bdayreminder.data.realm.RealmDataStore
import io.realm.Realm
import rx.subscriptions.CompositeSubscription

class CalendarPresenter(private val context: Context,
                        private val calendarView: CalendarContract.View) : RealmDataStore,
  CalendarContract.Presenter {
  private val subscriptions = CompositeSubscription()
  override val mRealm: Realm by lazy { getRealmInstance() }
  private val mContactManager by lazy { ContactEventMapper(context) }

  override val calendarSource: ContactEventMapper get() = mContactManager

  override fun attach() {
  }

  override fun loadEventsFor(date: CalendarDay) {
    calendarView.showProgress()
    // Clearing first unsubscribes any in-flight load, so an earlier, slower month cannot overwrite
    // the view after a newer request.
    subscriptions.clear()
    val subscription = getEventsForDate(date).observeOn(RxSchedulers.mainThreadScheduler)
        .subscribe({ monthlyEvent ->
          calendarView.hideProgress()
          calendarView.showMonthlyEvents(date.month, monthlyEvent)
        },
            { throwable ->
              throwable.printStackTrace()
              calendarView.hideProgress()
              calendarView.onRangeChanged(R.string.err_cal_event_loading, 6)
            })

    subscriptions.add(subscription)
  }

  override fun detach() {
    closeRealm()
    subscriptions.clear()
    // After unsubscribe, the composite unsubscribes anything later added, so the presenter cannot
    // load again.
    subscriptions.unsubscribe()
  }
}
