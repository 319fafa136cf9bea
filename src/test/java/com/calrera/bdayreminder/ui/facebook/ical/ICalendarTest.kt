/*
 * Checks ICalendar.parse on a two-event feed with CRLF line endings, which also carries properties
 * the assertions ignore, such as RRULE and DURATION. It also checks IsoDateTime's handling of a
 * UTC time and ICalendar.extractUid on feed links.
 */
package com.calrera.bdayreminder.ui.facebook.ical

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.Instant
import java.util.Calendar
import java.util.TimeZone

class ICalendarTest {

    private val feed = listOf(
        "BEGIN:VCALENDAR", "VERSION:2.0",
        "BEGIN:VEVENT", "DTSTART:20190315", "SUMMARY:Ann Lee", "UID:b1001@facebook.com", "RRULE:FREQ=YEARLY", "DURATION:P1D", "END:VEVENT",
        "BEGIN:VEVENT", "DTSTART:20191224T083000Z", "SUMMARY:Bob Ray", "UID:b1002@facebook.com", "END:VEVENT",
        "END:VCALENDAR"
    ).joinToString("\r\n")

    @Test
    fun parseGivesOneEventPerVevent() {
        val events = ICalendar.parse(feed).events
        assertEquals(listOf("Ann Lee", "Bob Ray"), events.map { it.summary })
        assertEquals(listOf("b1001@facebook.com", "b1002@facebook.com"), events.map { it.uid })
        val start = events[0].dateTimeStart!!
        // A date-only DTSTART gives hour 12 in the default zone, not midnight.
        assertEquals(listOf(2019, Calendar.MARCH, 15, 12), listOf(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.HOUR_OF_DAY)))
        assertEquals(30, events[1].dateTimeStart!!.get(Calendar.MINUTE))
        // A UTC time keeps its instant in a zone that is on daylight saving time that day.
        val zone = TimeZone.getDefault()
        // Berlin is on summer time on 4 July, so reading the Z time as local would shift the
        // instant by two hours; the finally block restores the default zone for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        try {
            assertEquals(Instant.parse("2019-07-04T08:30:00Z").epochSecond, IsoDateTime.parse("20190704T083000Z").timeInMillis / 1000)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test(expected = IllegalArgumentException::class)
    fun parseRefusesTextThatIsNoCalendar() {
        // HTML text, such as a login page, must make parse throw IllegalArgumentException.
        ICalendar.parse("<html>login</html>")
    }

    @Test
    fun extractUidReadsTheFeedUrl() {
        assertEquals("100042", ICalendar.extractUid("https://www.facebook.com/ical/b.php?uid=100042&key=abc"))
        // A link without a uid parameter gives null.
        assertNull(ICalendar.extractUid("https://www.facebook.com/ical/b.php?key=abc"))
    }
}
