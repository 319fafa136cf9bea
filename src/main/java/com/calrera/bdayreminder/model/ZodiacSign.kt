/*
 * Finds the Western sign of a parsed birth date from the table of start days. The sign that starts
 * in the date's month is taken when the day is on or after its start day; otherwise the sign
 * before it is taken.
 */
package com.calrera.bdayreminder.model

import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.data.parseCalendar
import java.util.Calendar

/**
 * Western zodiac sign; each sign starts on the given month (1-12) and day and runs until the next one starts.
 */
enum class ZodiacSign(val labelRes: Int, val iconRes: Int, private val startMonth: Int, private val startDay: Int) {
    /**
     * The entries run in cycle order, one per month, so the sign before any entry is the previous
     * ordinal, wrapping from CAPRICORN to SAGITTARIUS.
     */
    CAPRICORN(R.string.zodiac_capricorn, R.drawable.ic_zodiac_capricorn, 12, 22),
    AQUARIUS(R.string.zodiac_aquarius, R.drawable.ic_zodiac_aquarius, 1, 20),
    PISCES(R.string.zodiac_pisces, R.drawable.ic_zodiac_pisces, 2, 19),
    ARIES(R.string.zodiac_aries, R.drawable.ic_zodiac_aries, 3, 21),
    TAURUS(R.string.zodiac_taurus, R.drawable.ic_zodiac_taurus, 4, 20),
    GEMINI(R.string.zodiac_gemini, R.drawable.ic_zodiac_gemini, 5, 21),
    CANCER(R.string.zodiac_cancer, R.drawable.ic_zodiac_cancer, 6, 21),
    LEO(R.string.zodiac_leo, R.drawable.ic_zodiac_leo, 7, 23),
    VIRGO(R.string.zodiac_virgo, R.drawable.ic_zodiac_virgo, 8, 23),
    LIBRA(R.string.zodiac_libra, R.drawable.ic_zodiac_libra, 9, 23),
    SCORPIO(R.string.zodiac_scorpio, R.drawable.ic_zodiac_scorpio, 10, 23),
    SAGITTARIUS(R.string.zodiac_sagittarius, R.drawable.ic_zodiac_sagittarius, 11, 22);

    companion object {
        fun fromDate(date: String, pattern: String): ZodiacSign? {
            val calendar = date.parseCalendar(pattern) ?: return null
            // Calendar.MONTH counts from 0, so 1 is added to match startMonth.
            val month = calendar.get(Calendar.MONTH) + 1
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            // Every month from 1 to 12 starts exactly one sign, so first always finds a match.
            val sign = values().first { it.startMonth == month }
            // Adding 11 steps one back without going negative: 5 January finds AQUARIUS (starts on
            // the 20th), 5 < 20, so (1 + 11) % 12 = 0, CAPRICORN; 10 December finds CAPRICORN,
            // then ordinal 11, SAGITTARIUS.
            return if (day >= sign.startDay) sign else values()[(sign.ordinal + 11) % 12]
        }
    }
}
