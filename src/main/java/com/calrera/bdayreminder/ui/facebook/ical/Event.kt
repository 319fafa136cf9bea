/*
 * Builds one event from a single VEVENT block. The whole input must be that block. Each supported
 * property line is then looked up in the block's body and either handed to its parser,
 * IsoDateTime, Recurrence or Duration, or trimmed as text. A property that is absent leaves its
 * field null, while an exception from any sub-parser propagates and fails the whole event. Only
 * parse can set the fields, because their setters are private.
 */
package com.calrera.bdayreminder.ui.facebook.ical

import java.util.Calendar
import java.util.regex.Matcher
import java.util.regex.Pattern

class Event {

    var dateTimeStart: Calendar? = null
        private set
    var summary: String? = null
        private set
    private var recurrence: Recurrence? = null
    var uid: String? = null
        private set
    private var duration: Duration? = null

    override fun toString(): String {
        return "Event [dateTimeStart=" + dateTimeStart + ", summary=" + summary + ", uid=" + uid + ", recurrence=" + recurrence + ", duration=" + duration + "]"
    }

    companion object Parser {

        /**
         * This pattern is used with matches(), so only whitespace may surround the block, and the
         * captured body runs to the last END:VEVENT.
         */
        private val EVENT_PATTERN = Pattern.compile("\\s*?BEGIN:VEVENT(.*?)END:VEVENT\\s*?", Pattern.DOTALL)

        /**
         * Each property pattern is anchored to a line start by MULTILINE and needs the colon right
         * after the name. A line carrying parameters, such as DTSTART;VALUE=DATE:..., is therefore
         * not matched.
         */
        private val DTSTART_PATTERN = Pattern.compile("^DTSTART:(.*?)$", Pattern.MULTILINE)

        private val DURATION_PATTERN = Pattern.compile("^DURATION:(.*?)$", Pattern.MULTILINE)

        private val RRULE_PATTERN = Pattern.compile("^RRULE:(.*?)$", Pattern.MULTILINE)

        private val SUMMARY_PATTERN = Pattern.compile("^SUMMARY:(.*?)$", Pattern.MULTILINE)

        private val UID_PATTERN = Pattern.compile("^UID:(.*?)$", Pattern.MULTILINE)

        private fun getEventPattern(): Pattern {
            return EVENT_PATTERN
        }

        private fun getDtStartPattern(): Pattern {
            return DTSTART_PATTERN
        }

        private fun getDurationPattern(): Pattern {
            return DURATION_PATTERN
        }

        private fun getRrulePattern(): Pattern {
            return RRULE_PATTERN
        }

        private fun getSummaryPattern(): Pattern {
            return SUMMARY_PATTERN
        }

        private fun getUidPattern(): Pattern {
            return UID_PATTERN
        }

        fun parse(input: String): Event {
            var matcher: Matcher = getEventPattern().matcher(input)

            if (!matcher.matches()) {
                throw IllegalArgumentException("Unknown event format: $input")
            }

            val event = Event()

            val eventAttrs = matcher.group(1)

            matcher = getDtStartPattern().matcher(eventAttrs)
            // Only the first matching line is used, and its value is not trimmed, so stray spaces
            // make IsoDateTime.parse throw.
            if (matcher.find()) {
                event.dateTimeStart = IsoDateTime.parse(matcher.group(1))
            }

            matcher = getSummaryPattern().matcher(eventAttrs)
            if (matcher.find()) {
                event.summary = matcher.group(1).trim()
            }

            matcher = getUidPattern().matcher(eventAttrs)
            if (matcher.find()) {
                event.uid = matcher.group(1).trim()
            }

            matcher = getRrulePattern().matcher(eventAttrs)
            if (matcher.find()) {
                event.recurrence = (Recurrence.parse(matcher.group(1)))
            }

            matcher = getDurationPattern().matcher(eventAttrs)
            if (matcher.find()) {
                event.duration = Duration.parse(matcher.group(1))
            }

            return event
        }

    }

}
