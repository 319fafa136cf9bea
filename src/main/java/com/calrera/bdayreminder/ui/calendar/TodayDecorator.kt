/*
 * Emphasises the current day in the calendar with bold text enlarged by 20 percent.
 */
package com.calrera.bdayreminder.ui.calendar

import android.graphics.Typeface
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

class TodayDecorator : DayViewDecorator {
  private var today: CalendarDay

  init {
    // Today is captured once at construction, so a decorator kept past midnight keeps marking the
    // earlier day.
    today = CalendarDay.today()
  }

  /**
   * A null day never equals today.
   */
  override fun shouldDecorate(day: CalendarDay?): Boolean = today == day

  override fun decorate(view: DayViewFacade) {
    view.addSpan(StyleSpan(Typeface.BOLD))
    view.addSpan(RelativeSizeSpan(1.2f))
  }
}
