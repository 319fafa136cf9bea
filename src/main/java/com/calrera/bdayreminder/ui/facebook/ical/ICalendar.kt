/*
 * Splits a VCALENDAR document into events. parse requires the whole input to be one VCALENDAR
 * block, then scans its body for VEVENT blocks in order and appends the result of Event.parse for
 * each one to events. extractUid is a separate helper that reads a query parameter from a URL.
 */
package com.calrera.bdayreminder.ui.facebook.ical

import java.util.LinkedList
import java.util.regex.Pattern

class ICalendar {

    val events = LinkedList<Event>()

    override fun toString(): String {
        return "Calendar [events=$events]"
    }

    companion object Parser {

        private val CALENDAR_PATTERN = Pattern.compile("\\s*?BEGIN:VCALENDAR(.*?)END:VCALENDAR\\s*?", Pattern.DOTALL)

        private val VEVENT_PATTERN = Pattern.compile("BEGIN:VEVENT(.*?)END:VEVENT", Pattern.DOTALL)

        /**
         * The value runs to the next "&" or to the end of the URL.
         */
        private val URL_UID_PATTERN = Pattern.compile("uid=([^&]+)")

        private fun getCalendarPattern(): Pattern {
            return CALENDAR_PATTERN
        }

        private fun getVeventPattern(): Pattern {
            return VEVENT_PATTERN
        }

        private fun getUrlUidPattern(): Pattern {
            return URL_UID_PATTERN
        }

        // Reads the value of the "uid" query parameter, or null if there is none
        fun extractUid(url: String): String? {
            val matcher = getUrlUidPattern().matcher(url)
            return if (matcher.find()) {
                matcher.group(1)
            } else {
                null
            }
        }

        fun parse(input: String): ICalendar {
            val matcher = getCalendarPattern().matcher(input)

            if (!matcher.matches()) {
                throw IllegalArgumentException("Unknown calendar format: $input")
            }

            val calendar = ICalendar()

            // CALENDAR_PATTERN has one group, so this loop runs once over the calendar body.
            for (i in 1..matcher.groupCount()) {

                val eventMatcher = getVeventPattern().matcher(matcher.group(1))

                // The reluctant body makes each find stop at the nearest END:VEVENT. group(0)
                // keeps the BEGIN and END lines, which Event.parse needs for its own full match.
                while (eventMatcher.find()) {
                    calendar.events.add(Event.parse(eventMatcher.group(0)))
                }
            }

            return calendar
        }

    }

}
