/*
 * Checks GreetingCleaner's helpers for Facebook calendar entries: taking the numeric id out of a
 * UID, formatting a birthday with its year fixed, and trimming a plain name. All tests share one
 * instance from getInstance.
 */
package com.calrera.bdayreminder.messages

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class GreetingCleanerTest {
    private val cleaner = GreetingCleaner.getInstance()

    @Test
    fun extractsTheFacebookIdFromTheUid() {
        // Only the digits are kept, without the leading letter and the "@" part, and a bare id
        // comes back unchanged.
        assertEquals("100042", cleaner.extractFacebookId("b100042@facebook.com"))
        assertEquals("100042", cleaner.extractFacebookId("100042"))
    }

    @Test
    fun formatsTheBirthdayWithoutItsYear() {
        // The real year is replaced by 1900 whatever it was.
        assertEquals("1900-03-07", cleaner.formatBirthday(GregorianCalendar(1990, Calendar.MARCH, 7)))
        assertEquals("1900-12-24", cleaner.formatBirthday(GregorianCalendar(2019, Calendar.DECEMBER, 24)))
    }

    @Test
    fun leavesANameWithoutGreetingWordsAsItIs() {
        assertEquals("Ann Lee", cleaner.clean("  Ann Lee "))
    }
}
