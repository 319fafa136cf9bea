/*
 * Holds one calendar list entry: a person's event, its display date text, optional photo, and its
 * calendar day.
 */
package com.calrera.bdayreminder.ui.calendar

import com.prolificinteractive.materialcalendarview.CalendarDay

data class CalendarEvent(
    val id: String,
    val showDay: Boolean,
    val personName: String,
    val eventName: String,
    val date: String,
    val photoUrl: String?,
    val isToday: Boolean,
    val day: CalendarDay
)
