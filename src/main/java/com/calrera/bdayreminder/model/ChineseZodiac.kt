/*
 * Maps the year of a parsed birth date onto the twelve entries, which are in cycle order from the
 * Rat. A date that does not parse with the pattern gives null.
 */
package com.calrera.bdayreminder.model

import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.data.parseCalendar
import java.util.Calendar

/**
 * Chinese zodiac animal of the birth year, in the twelve-year cycle that starts with the Rat (1984, 1996, ...).
 */
enum class ChineseZodiac(val labelRes: Int) {
    RAT(R.string.chinese_rat),
    OX(R.string.chinese_ox),
    TIGER(R.string.chinese_tiger),
    RABBIT(R.string.chinese_rabbit),
    DRAGON(R.string.chinese_dragon),
    SNAKE(R.string.chinese_snake),
    HORSE(R.string.chinese_horse),
    GOAT(R.string.chinese_goat),
    MONKEY(R.string.chinese_monkey),
    ROOSTER(R.string.chinese_rooster),
    DOG(R.string.chinese_dog),
    PIG(R.string.chinese_pig);

    companion object {
        fun fromDate(date: String, pattern: String): ChineseZodiac? {
            val calendar = date.parseCalendar(pattern) ?: return null
            // mod stays non-negative for years before 1984, unlike %: 1983 gives (-1).mod(12) =
            // 11, PIG; 2000 gives 16 mod 12 = 4, DRAGON. The calendar year is taken whole,
            // whatever the day.
            return values()[(calendar.get(Calendar.YEAR) - 1984).mod(12)]
        }
    }
}
