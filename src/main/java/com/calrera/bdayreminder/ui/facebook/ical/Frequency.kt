/*
 * Maps the four supported RRULE FREQ names to constants. parse accepts only the exact upper-case
 * names and throws IllegalArgumentException for null or any other text.
 */
package com.calrera.bdayreminder.ui.facebook.ical

enum class Frequency {
    DAILY,
    WEEKLY,
    MONTHLY,
    YEARLY;

    companion object Parser {

        fun parse(input: String?): Frequency {
            if (input == null) {
                throw IllegalArgumentException("Unknown frequency format: $input")
            }

            when (input) {
                "DAILY" -> return DAILY
                "WEEKLY" -> return WEEKLY
                "MONTHLY" -> return MONTHLY
                "YEARLY" -> return YEARLY
            }
            throw IllegalArgumentException("Unknown frequency format: $input")
        }

    }

}
