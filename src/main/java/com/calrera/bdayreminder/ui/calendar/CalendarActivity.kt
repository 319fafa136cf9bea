/*
 * Shows a month calendar above a list of that month's events and keeps the two in step. The
 * presenter loads a month at start, on each month swipe, and after the detail screen returns with
 * changes. showMonthlyEvents then redraws the date dots, fills the adapter and scrolls the list.
 * Tapping a date, or the today action within the shown month, queues a delayed scroll to that
 * date's row in the loaded list. The launchingDetail flag is set when a row opens the detail
 * screen, and it makes the next loaded result be skipped once so the list keeps its place.
 */
package com.calrera.bdayreminder.ui.calendar

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.base.PermissionCheckActivity
import com.calrera.bdayreminder.base.Presenter
import com.calrera.bdayreminder.schedulers.RxSchedulers
import com.calrera.bdayreminder.calendar.newCalendar
import com.calrera.bdayreminder.calendar.getStringRes
import com.calrera.bdayreminder.calendar.hide
import com.calrera.bdayreminder.calendar.show
import com.calrera.bdayreminder.calendar.showErrorToast
import com.calrera.bdayreminder.calendar.showInfoToast
import com.calrera.bdayreminder.calendar.showWarningToast
import com.calrera.bdayreminder.data.newDateFormat
import com.calrera.bdayreminder.helpers.SettingsStore
import com.calrera.bdayreminder.ui.detail.DetailActivity
import com.calrera.bdayreminder.widget.SnapLinearLayoutManager
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_alfred_calendar.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast
import rx.Observable
import rx.subscriptions.CompositeSubscription

class CalendarActivity : PermissionCheckActivity(), OnDateSelectedListener, OnMonthChangedListener,
        CalendarContract.View, CollapsingToolbarHost {

    override fun getPresenter(): Presenter {
        return mPresenter
    }

    /**
     * This is created in initViews, so calling getPresenter before that throws, because the
     * property is lateinit.
     */
    lateinit var mPresenter: CalendarContract.Presenter

    val toolbar: Toolbar by lazy { findViewById(R.id.calendar_toolbar) as Toolbar }
    private val mAppBar: AppBarLayout by lazy { findViewById(R.id.calendar_app_bar) as AppBarLayout }
    private val mCollapseLayout: CollapsingToolbarLayout by lazy { findViewById(R.id.calendar_toolbar_layout) as CollapsingToolbarLayout }
    override fun getCollapsingToolbar() = mCollapseLayout
    /**
     * openDetail sets this flag, and whichever comes first clears it: the next showMonthlyEvents
     * or the detail screen's result.
     */
    private var launchingDetail = false

    /**
     * Formats the action bar title as the full month name and a four-digit year, both at start and
     * on each month change.
     */
    private val mFormatter: SimpleDateFormat = newDateFormat("MMMM yyyy")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alfred_calendar)
    }

    /**
     * Order matters here: the presenter and the list adapter must exist before loadEventsFor runs.
     * Its result reaches showMonthlyEvents, which reads the adapter through eventAdapter.
     */
    override fun initViews() {

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        disableScrollFlags()

        mPresenter = CalendarPresenter(this, this)

        val title = mFormatter.format(newCalendar().time)
        setActionBarTitle(title)

        // The calendar's own month header is hidden, and the action bar title shows the month
        // instead; onMonthChanged keeps it current.
        monthCalendar.setTopbarVisible(false)
        monthCalendar.addDecorators(TodayDecorator())
        monthCalendar.setOnMonthChangedListener(this)
        monthCalendar.setOnDateChangedListener(this)

        listCalendarEvents.run {
            setHasFixedSize(true)
            itemAnimator = DefaultItemAnimator()
            layoutManager = SnapLinearLayoutManager(this@CalendarActivity)
            // Row taps pass the event id on to openDetail.
            adapter = CalendarAdapter(itemClick = { id -> openDetail(id) })
        }

        val date = monthCalendar.currentDate
        mPresenter.loadEventsFor(date)

    }

    private fun openDetail(id: String) {
        launchingDetail = true
        // Request code 4444 must match the case in onActivityResult, and the id travels under the
        // newEventId key.
        startActivityForResult<DetailActivity>(4444, "newEventId" to id)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_calendar_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        setupTodayItem(menu)
        return super.onPrepareOptionsMenu(menu)
    }

    private fun setupTodayItem(menu: Menu) {
        // This runs on every menu preparation, so the action shows the current day of the month
        // each time the menu is prepared. A tap selects today, and a long press shows a hint
        // toast.
        val itemActionToday = menu.findItem(R.id.action_today).actionView
        (itemActionToday.findViewById(R.id.itemToday) as TextView).text = CalendarDay.today().day.toString()
        itemActionToday.setOnClickListener { selectToday() }
        itemActionToday.setOnLongClickListener { toast(getStringRes(R.string.action_jump_today)); true }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Every item is reported as handled, including ones not listed here.
            android.R.id.home -> onBackPressed()
        }
        return true
    }

    private fun selectToday(): Boolean {
        val today = CalendarDay.today()
        // Only the month number is compared, not the year, and outside the shown month no scroll
        // is queued here.
        if (monthCalendar.currentDate != today) {
            val scheduleSelection = monthCalendar.currentDate.month == today.month
            monthCalendar.setSelectedDate(today)
            monthCalendar.setCurrentDate(today)

            // Within the same month the list scroll is started here directly.
            if (scheduleSelection) {
                scheduleSelection(today)
            }
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            4444 -> {
                // The detail screen is closed: a skip still pending must not swallow a later load.
                launchingDetail = false
                //Only reload events if anything has changed:
                if (resultCode == Activity.RESULT_OK && SettingsStore.shouldUpdateList) {
                    // This reloads the month shown now, not necessarily the one shown when the
                    // detail screen opened.
                    val date = monthCalendar.currentDate
                    mPresenter.loadEventsFor(date)
                }
            }
        }
    }

    /**
     * Listeners are detached first so no new selection gets queued, and then pending scrolls are
     * dropped. After unsubscribe, the composite cancels anything added to it later.
     */
    override fun onDestroy() {
        monthCalendar.setOnDateChangedListener(null)
        monthCalendar.setOnMonthChangedListener(null)
        subscriptions.clear()
        subscriptions.unsubscribe()
        super.onDestroy()
    }

    override fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean) {
        scheduleSelection(date)
    }

    private val subscriptions = CompositeSubscription()
    private fun scheduleSelection(date: CalendarDay) {
        subscriptions.clear()
        // Any pending scroll is cleared first, so only the latest selection moves the list. The
        // 500 ms delay gives a freshly loaded month time to reach the adapter, and the filter
        // drops the scroll when the list is empty.
        // The delay ends on the main thread, which changes the adapter's list, so it is read there.
        subscriptions.add(Observable.just(date)
                .delay(500, TimeUnit.MILLISECONDS, RxSchedulers.mainThreadScheduler)
                .filter { !this@CalendarActivity.eventAdapter.isEmpty() }
                .map { this@CalendarActivity.eventAdapter.events.findPosition(date) }
                .subscribeOn(RxSchedulers.computationScheduler)
                .observeOn(RxSchedulers.mainThreadScheduler)
                .subscribe {
                    // A value of -1 means no row falls on or before the date, so the list stays
                    // where it is.
                    if (it != -1) {
                        this@CalendarActivity.listCalendarEvents.smoothScrollToPosition(it)
                    }
                })
    }

    /**
     * Each swipe to another month retitles the bar and starts a fresh load for that month.
     */
    override fun onMonthChanged(widget: MaterialCalendarView?, date: CalendarDay) {
        val title = mFormatter.format(date.date)

        setActionBarTitle(title)
        mPresenter.loadEventsFor(date)
    }

    private fun setActionBarTitle(title: String) {
        supportActionBar?.run {
            this.title = title
        }
    }

    override fun showProgress() {
        progressBarLayout.show()
    }

    override fun hideProgress() {
        progressBarLayout.hide()
    }

    override fun showMonthlyEvents(month: Int, monthlyEvent: MonthlyEvent) {
        // A result arriving while the detail screen is open (a store change made there) is
        // skipped once, so the list keeps its place. The flag is reset whatever happens.
        if (!launchingDetail) {
            // Only this load's dots are kept: a reload after a change drops the old ones.
            monthCalendar.removeDecorators()
            monthCalendar.addDecorators(TodayDecorator(), HighlightedDatesDecorator(monthlyEvent.dates))
            updateEvents(monthlyEvent.monthEvents)
            listCalendarEvents.run {
                // The row to land on comes with the presenter's result, not from findPosition.
                smoothScrollToPosition(monthlyEvent.scrollToPosition)
            }
        }
        launchingDetail = false
    }

    /**
     * The empty-list placeholder follows the adapter's contents after the swap.
     */
    private fun updateEvents(events: List<CalendarEvent>) {
        eventAdapter.setEvents(events)

        if (eventAdapter.isEmpty()) {
            emptyListCalendar.show()
        } else {
            emptyListCalendar.hide()
        }
    }

    /**
     * Reads the adapter set in initViews. The cast fails if this is used before then or if another
     * adapter type is set.
     */
    private val eventAdapter: CalendarAdapter
        get() {
            return listCalendarEvents.adapter as CalendarAdapter
        }

    /**
     * Returns the first row whose day equals the given day. Failing that, it returns the first
     * row, in list order, whose day is before it, and failing that, -1. An empty list gives 0.
     * Example with rows on days 3, 5 and 9: day 5 gives 1, day 6 gives 0 because day 3 is the
     * first earlier row, and day 1 gives -1.
     */
    private fun List<CalendarEvent>.findPosition(day: CalendarDay): Int {
        var exactIndex = -1
        var pastIndex = -1
        var futureIndex = -1

        var currentIndex = 0
        if (!isEmpty()) {
            forEach {
                if (exactIndex == -1 && it.day == day) {
                    exactIndex = currentIndex
                }
                if (pastIndex == -1 && it.day.isBefore(day)) {
                    pastIndex = currentIndex
                }
                if (futureIndex == -1 && it.day.isAfter(day)) {
                    futureIndex = currentIndex
                }
                currentIndex++
            }

            if (exactIndex == -1 && pastIndex != -1) {
                if (pastIndex != -1) {
                    exactIndex = pastIndex
                } else if (futureIndex != -1) {
                    exactIndex = futureIndex
                } else {
                    exactIndex = 0
                }
            }
        } else {
            exactIndex = 0
        }
        return exactIndex
    }

    /**
     * Type 6 shows a warning toast, 7 an error toast, and any other value an info toast, each with
     * the given string resource.
     */
    override fun onRangeChanged(resId: Int, type: Int) {
        when (type) {
            6 -> showWarningToast(resId)
            7 -> showErrorToast(resId)
            else -> showInfoToast(resId)
        }
    }
}
