/*
 * Groups a month's events with the set of days they fall on and a list position to scroll to.
 */
package com.calrera.bdayreminder.ui.calendar

import com.prolificinteractive.materialcalendarview.CalendarDay

data class MonthlyEvent(
  val monthEvents: ArrayList<CalendarEvent> = ArrayList(),
  val dates: HashSet<CalendarDay> = HashSet(),
  var scrollToPosition: Int = 0
) {
  private val eventCount = monthEvents.size
}
