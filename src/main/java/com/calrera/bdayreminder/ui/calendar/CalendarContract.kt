/*
 * Defines the calendar screen's two sides: the presenter loads events for a given day, and the
 * view receives them through showMonthlyEvents and toggles a progress indicator.
 */
package com.calrera.bdayreminder.ui.calendar

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.calrera.bdayreminder.base.RangeChangeListener

interface CalendarContract {
    interface Presenter: com.calrera.bdayreminder.base.Presenter {
        fun loadEventsFor(date: CalendarDay)
    }

    interface View: RangeChangeListener<CalendarContract.Presenter> {
        fun showMonthlyEvents(month: Int, monthlyEvent: MonthlyEvent)
        fun showProgress()
        fun hideProgress()
    }
}
