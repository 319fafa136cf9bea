package com.calrera.bdayreminder.ui.calendar

import android.content.Context
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.schedulers.RxSchedulers
import com.calrera.bdayreminder.data.realm.RealmDataStore
import com.calrera.bdayreminder.data.util.ContactManager
import io.realm.Realm
import rx.subscriptions.CompositeSubscription

class CalendarPresenter(private val context: Context,
                        private val calendarView: CalendarContract.View) : RealmDataStore,
  CalendarContract.Presenter {
  private val subscriptions = CompositeSubscription()
  /**
   * Lazy, so the Realm is only created on first use, on the thread that first reads it.
   */
  private val mRealm by lazy { getRealmInstance() }
  private val mContactManager by lazy { ContactManager(context) }

  override fun getRealm(): Realm = mRealm

  override fun getCalendarSource(): ContactManager = mContactManager

  override fun attach() {
  }

  override fun loadEventsFor(date: CalendarDay) {
    calendarView.showProgress()
    subscriptions.a()
    // Results come back on the main thread because both callbacks touch the view.
    val subscription = getEventsForDate(date).a(RxSchedulers.instance.mainThreadScheduler())
        .subscribe({ monthlyEvent ->
          calendarView.hideProgress()
          calendarView.showMonthlyEvents(date.c(), monthlyEvent)
        },
            { throwable ->
              throwable.printStackTrace()
              // Progress is hidden on error as well as on success, so the spinner never stays up.
              calendarView.hideProgress()
              calendarView.showError(R.string.err_cal_event_loading, 6)
            })

    subscriptions.a(subscription)
  }

  /**
   * Closes the Realm and then ends all subscriptions held by this presenter.
   */
  override fun detach() {
    closeRealm()
    subscriptions.a()
    subscriptions.c()
  }
}
