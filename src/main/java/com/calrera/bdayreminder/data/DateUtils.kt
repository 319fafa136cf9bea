/*
 * Parses and formats dates and times with SimpleDateFormat, returning null instead of throwing on
 * failure. Parsing runs from string to Date, and parseCalendar builds on parseDate. Formatting
 * goes through newDateFormat, which defaults to Locale.US. The two Calendar mutators clear every
 * field before setting new values and return the same instance, so calls can be chained.
 */
package com.calrera.bdayreminder.data

import android.net.Uri
import com.calrera.bdayreminder.calendar.formatDate
import com.calrera.bdayreminder.calendar.newCalendar
import com.calrera.bdayreminder.ui.settings.getUsLocale
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A fresh formatter is built on each call, so no SimpleDateFormat state is shared between callers.
 */
fun newDateFormat(pattern: String, locale: Locale = Locale.US) = SimpleDateFormat(pattern, locale)

fun formatTime(pattern: String, hour: Int, minute: Int, locale: Locale = Locale.US): String? {
    return try {
        val calendar = newCalendar()
        // Only hour and minute are set; the date and seconds stay at the current moment, so the
        // pattern should hold time fields only. For example, formatTime("HH:mm", 7, 5) gives
        // "07:05".
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        newDateFormat(pattern, locale).format(calendar.time)
    } catch (e: Exception) {
        null
    }
}

fun String.parseDate(pattern: String, locale: Locale = Locale.US): Date? {
    return try {
        val format = SimpleDateFormat(pattern, locale)
        // Gives null when the start of the string does not match the pattern.
        format.parse(this)
    } catch (e: ParseException) {
        null
    }
}

fun String.parseCalendar(pattern: String, locale: Locale = Locale.US): Calendar? {
    return try {
        // A failed parse returns null straight out of the function, so no Calendar is built.
        val date = this.parseDate(pattern, locale) ?: return null
        Calendar.getInstance().apply { time = date }
    } catch (e: ParseException) {
        null
    }
}

fun Calendar.withDate(date: Date): Calendar {
    clear()
    time = date
    return this
}

/**
 * Because the fields are cleared first, the time of day is midnight. The month is zero-based, so
 * withDayMonthYear(5, 2, 1990) means 5 March 1990.
 */
fun Calendar.withDayMonthYear(day: Int, month: Int, year: Int): Calendar {
    clear()
    set(Calendar.YEAR, year)
    set(Calendar.MONTH, month)
    set(Calendar.DAY_OF_MONTH, day)
    return this
}

fun String.convertDateFormat(inPattern: String, outPattern: String, locale: Locale = getUsLocale()): String? {
    return try {
        SimpleDateFormat(inPattern, locale)
            .run { SimpleDateFormat(outPattern, locale).format(this.parse(this@convertDateFormat)) }
    } catch (e: Exception) {
        null
    }
}

fun String.toFileUri(): String? {
    return try {
        // An empty path gives null; any other path becomes a file URI string.
        if (this.isNotEmpty()) Uri.fromFile(File(this)).toString()
        else null
    } catch (e: Exception) {
        null
    }
}

fun Calendar.formatCalendar(pattern: String, locale: Locale = Locale.US): String? {
    return try {
        time.formatDate(pattern, locale)
    } catch (e: Exception){
        null
    }
}
