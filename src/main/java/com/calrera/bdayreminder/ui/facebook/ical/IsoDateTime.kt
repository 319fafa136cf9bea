/*
 * Turns a basic-format value, eight date digits optionally followed by T, six time digits and Z,
 * into a GregorianCalendar subclass whose toString prints the resulting Date. An instance starts
 * as the current time in the default zone, and parse then overwrites the date and time fields.
 * Fields that parse never sets, such as MILLISECOND, keep their value from construction.
 */
package com.calrera.bdayreminder.ui.facebook.ical

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.regex.Pattern

class IsoDateTime private constructor() : GregorianCalendar() {

    override fun toString(): String {
        return time.toString()
    }

    companion object Parser {
        private const val serialVersionUID = 7607591841705689435L

        private val DATE_TIME_PATTERN =
                Pattern.compile("([0-9]{4})([01][0-9])([0-3][0-9])(T([0-2][0-9])([0-5][0-9])([0-6][0-9])(Z)?)?")

        private fun getPattern(): Pattern {
            return DATE_TIME_PATTERN
        }

        fun parse(input: String): IsoDateTime {
            val matcher = getPattern().matcher(input)

            if (!matcher.matches()) {
                throw IllegalArgumentException("Unknown date-time format: $input")
            }

            val dateTime = IsoDateTime()

            dateTime.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)))
            // Calendar months start at zero, so "12" is stored as 11.
            dateTime.set(Calendar.MONTH, Integer.parseInt(matcher.group(2)) - 1)
            dateTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(3)))


            if (matcher.group(4) != null) {
                dateTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(5)))
                dateTime.set(Calendar.MINUTE, Integer.parseInt(matcher.group(6)))
                // The pattern admits hours up to 29 and seconds up to 69. A default
                // GregorianCalendar is lenient, so such values roll over into the next day or
                // minute.
                dateTime.set(Calendar.SECOND, Integer.parseInt(matcher.group(7)))
                // A trailing 'Z' marks the time as UTC
                if (matcher.group(8) != null) {
                    // Both offsets are zeroed, so the default zone's daylight saving plays no part.
                    dateTime.set(Calendar.ZONE_OFFSET, 0)
                    dateTime.set(Calendar.DST_OFFSET, 0)
                }
            } else {
                // Date-only values are placed at noon
                dateTime.set(Calendar.HOUR_OF_DAY, 12)
                dateTime.set(Calendar.MINUTE, 0)
                dateTime.set(Calendar.SECOND, 0)
            }

            return dateTime
        }
    }

}
