/*
 * Holds a birthday's formatted text, whether a year was known, and the calendar behind it.
 */
package com.calrera.bdayreminder.model2

import java.util.Calendar

data class BirthdayDate(
        val date: String? = null,
        val hasYear: Boolean = false,
        val calendar: Calendar? = null) {

    override fun toString() = "AlfredDate(date=$date, hasYear=$hasYear, calendar=$calendar)"
}
