/*
 * Marks days that have events by drawing a small white dot on each day found in the given set.
 */
package com.calrera.bdayreminder.ui.calendar

import android.graphics.Color
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.spans.DotSpan

/**
 * Highlights given dates
 */
class HighlightedDatesDecorator(private val highlightedDates: HashSet<CalendarDay>) : DayViewDecorator {
  private val color = Color.WHITE

  override fun shouldDecorate(day: CalendarDay): Boolean {
    // Matching uses CalendarDay equality, so any instance for the same date matches.
    return highlightedDates.contains(day)
  }

  override fun decorate(view: DayViewFacade) {
    // The dot has a radius of 3 pixels.
    view.addSpan(DotSpan(3f, color))
  }
}
