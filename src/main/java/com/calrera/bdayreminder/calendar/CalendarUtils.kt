/*
 * Helpers that read single fields from a Calendar and format dates through newDateFormat. The last
 * two use that function's default Locale.US, so month names come out in English.
 */
package com.calrera.bdayreminder.calendar

import com.calrera.bdayreminder.data.newDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun newCalendar() = Calendar.getInstance()

/**
 * Calendar.MONTH is zero-based, so January returns 0 and December returns 11.
 */
fun Calendar.getMonth() = this.get(Calendar.MONTH)

fun Calendar.getYear() = this.get(Calendar.YEAR)

fun Calendar.getDayOfMonth() = this.get(Calendar.DAY_OF_MONTH)

fun Calendar.getDayOfYear() = this.get(Calendar.DAY_OF_YEAR)

fun Calendar.getHourOfDay() = this.get(Calendar.HOUR_OF_DAY)

fun Calendar.getMinute() = this.get(Calendar.MINUTE)

fun Date.formatDate(pattern: String, locale: Locale) = newDateFormat(pattern, locale).format(this)

/**
 * A calendar set to 5 March 1990 formats as "05 March 1990".
 */
fun Calendar.formatDateWithYear() = newDateFormat("dd MMMM yyyy").format(this.time)

fun Calendar.formatDayAndMonth()= newDateFormat("dd MMMM").format(this.time)
