/*
 * Checks the String and Calendar extension helpers that parse, format and convert dates between
 * the app's stored patterns. Text that does not match its pattern gives null instead of throwing.
 * Runs as plain JUnit, with no Android runtime.
 */
package com.calrera.bdayreminder.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Calendar
import java.util.Locale

class DateUtilsTest {

    @Test
    fun parsesAndFormatsTheStoredPatterns() {
        val withYear = "07 March 1990".parseCalendar("dd MMMM yyyy")!!
        assertEquals(listOf(1990, Calendar.MARCH, 7), listOf(withYear.get(Calendar.YEAR), withYear.get(Calendar.MONTH), withYear.get(Calendar.DAY_OF_MONTH)))
        assertEquals("07 March", withYear.formatCalendar("dd MMMM"))
        assertEquals("07 March 1990", newDateFormat("dd MMMM yyyy").format("07 March 1990".parseDate("dd MMMM yyyy")))
        // "March" has no day, so it doesn't match "dd MMMM".
        assertNull("March".parseDate("dd MMMM"))
        assertNull("no date".parseCalendar("dd MMMM"))
    }

    @Test
    fun convertsBetweenPatterns() {
        assertEquals("31 December", "31-12-2020".convertDateFormat("dd-MM-yyyy", "dd MMMM"))
        // 7 March 2020 fell on a Saturday, so the weekday comes from the parsed date.
        assertEquals("Sat, 07 Mar", "07 March 2020".convertDateFormat("dd MMMM yyyy", "EEE, dd MMM"))
        // Text in the wrong pattern gives null, not a partly parsed date.
        assertNull("31/12".convertDateFormat("dd-MM-yyyy", "dd MMMM"))
    }

    @Test
    fun setsDatesAndTimes() {
        val date = "15 June 2001".parseDate("dd MMMM yyyy")!!
        assertEquals("15 June 2001", Calendar.getInstance().withDate(date).formatCalendar("dd MMMM yyyy"))
        // 29 February is accepted because 2024 is a leap year; the month is the zero-based
        // Calendar constant.
        assertEquals("29 February 2024", Calendar.getInstance().withDayMonthYear(29, Calendar.FEBRUARY, 2024).formatCalendar("dd MMMM yyyy"))
        // HH:mm pads 9 and 5 to two digits each.
        assertEquals("09:05", formatTime("HH:mm", 9, 5, Locale.US))
    }
}
