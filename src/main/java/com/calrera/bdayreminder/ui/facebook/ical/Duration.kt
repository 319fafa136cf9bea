/*
 * Parses an iCalendar-style duration such as "-P1DT2H" into a sign and counts of weeks, days,
 * hours, minutes and seconds. The constructor is private, so the companion's parse is the only way
 * to get an instance. The fields have no getters, and only toString reads them.
 */
package com.calrera.bdayreminder.ui.facebook.ical

import java.util.regex.Pattern

class Duration private constructor() {

    override fun toString(): String {
        return "Duration [isPositive=" + positive + ", weeks=" + weeks + ", days=" + days + ", hours=" + hours + ", minutes=" + minutes + ", seconds=" + seconds + "]"
    }

    private var positive: Boolean = false
    private var weeks: Int = 0
    private var days: Int = 0
    private var hours: Int = 0
    private var minutes: Int = 0
    private var seconds: Int = 0

    companion object Parser {

        /**
         * Every part after P is optional, so "P" alone matches and yields all zeros. Hours,
         * minutes and seconds are counted only after a T.
         */
        private val DURATION_PATTERN = Pattern.compile("^(\\+|-)?P(?:([0-9]+)W)?(?:([0-9]+)D)?(?:T(?:([0-9]+)H)?(?:([0-9]+)M)?(?:([0-9]+)S)?)?$")

        private fun getPattern() = DURATION_PATTERN

        fun parse(input: String): Duration {
            val matcher = getPattern().matcher(input)

            if (!matcher.matches()) {
                throw IllegalArgumentException("Unknown duration format: $input")
            }

            val duration = Duration()

            // A missing sign counts as positive; "-P1DT2H" gives positive false, days 1, hours 2
            // and the other counts 0.
            duration.positive = matcher.group(1) == null || matcher.group(1) == "+"

            if (matcher.group(2) != null) {
                duration.weeks = Integer.parseInt(matcher.group(2))
            }

            if (matcher.group(3) != null) {
                duration.days = Integer.parseInt(matcher.group(3))
            }

            if (matcher.group(4) != null) {
                duration.hours = Integer.parseInt(matcher.group(4))
            }

            if (matcher.group(5) != null) {
                duration.minutes = Integer.parseInt(matcher.group(5))
            }

            if (matcher.group(6) != null) {
                duration.seconds = Integer.parseInt(matcher.group(6))
            }

            return duration
        }
    }

}
