/*
 * Reads the FREQ, COUNT and INTERVAL parts of an RRULE value, each with its own search, so their
 * order in the rule does not matter. A missing part leaves frequency null and count or interval at
 * 0; "FREQ=YEARLY;INTERVAL=1" gives YEARLY, 0 and 1.
 */
package com.calrera.bdayreminder.ui.facebook.ical

import java.util.regex.Pattern

class Recurrence private constructor() {

    private var frequency: Frequency? = null
    private var count: Int = 0
    private var interval: Int = 0

    override fun toString(): String {
        return "Recurrence [frequency=" + frequency + ", count=" + count + ", interval=" + interval + "]"
    }

    companion object Parser {

        private val COUNT_PATTERN = Pattern.compile("(?:^|;)COUNT=(.*?)(?:;|$)")

        /**
         * Only the four names Frequency knows can match, so another value such as HOURLY leaves
         * frequency null rather than reaching the exception in Frequency.parse.
         */
        private val FREQ_PATTERN = Pattern.compile("(?:^|;)FREQ=(DAILY|WEEKLY|MONTHLY|YEARLY)(?:;|$)")

        private val INTERVAL_PATTERN = Pattern.compile("(?:^|;)INTERVAL=(.*?)(?:;|$)")

        private fun getCountPattern(): Pattern {
            return COUNT_PATTERN
        }

        private fun getFreqPattern(): Pattern {
            return FREQ_PATTERN
        }

        private fun getIntervalPattern(): Pattern {
            return INTERVAL_PATTERN
        }

        fun parse(input: String): Recurrence {
            val recurrenc = Recurrence()
            var matcher = getFreqPattern().matcher(input)
            if (matcher.find()) {
                recurrenc.frequency = Frequency.parse(matcher.group(1))
            }

            matcher = getCountPattern().matcher(input)
            if (matcher.find()) {
                // The value runs to the next ';', so non-numeric text makes parseInt throw
                // NumberFormatException.
                recurrenc.count = Integer.parseInt(matcher.group(1))
            }

            matcher = getIntervalPattern().matcher(input)
            if (matcher.find()) {
                recurrenc.interval = Integer.parseInt(matcher.group(1))
            }

            return recurrenc
        }

    }

}
