/*
 * Tests NotificationJobIntent by storing events dated relative to today, running the job's work
 * directly and reading back the notifications it posts under TODAY_ID and UPCOMING_ID from the
 * shadow NotificationManager. Boolean preferences in the default SharedPreferences decide which
 * upcoming reminders appear. Day counting is tested separately through daysUntil with a fixed now,
 * including a zone with a daylight saving change. The older NotificationService's private
 * daysUntil is checked over a whole year through assertWholeDaysAcrossDst.
 */
package com.calrera.bdayreminder.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.preference.PreferenceManager
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.data.parseCalendar
import com.calrera.bdayreminder.model2.EventEntry
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * These are the ids that posted looks up: one for the notification of today's events and one for
 * the upcoming notification.
 */
const val TODAY_ID = 654321
const val UPCOMING_ID = 123456
/**
 * This is the class name of the event list activity, compared against intent components.
 */
const val LIST = "com.calrera.bdayreminder.ui.event.EventListActivity"

/** Replaces the stored events (the Realm stand-in is process-wide). */
fun storeEvents(vararg events: EventEntry) = getRealmInstance().use { realm ->
    realm.executeTransaction { r ->
        r.where(EventEntry::class.java).findAll().deleteAllFromRealm()
        // Called with no events, this only clears the table, which is what clearEvents does before
        // each test.
        r.insert(events.toList())
    }
}

/** An event whose "dd MMMM" date is [inDays] days from now. */
fun event(id: String, person: String, name: String, inDays: Int, enabled: Boolean = true) = EventEntry(
    id = id, name = name, personName = person, enabled = enabled,
    date = SimpleDateFormat("dd MMMM", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, inDays) }.time))

/** Runs the job's work as JobIntentService's worker does (onHandleWork is protected). */
fun runNotificationJob(intent: Intent = Intent()) {
    // The service is created but not started. onHandleWork is invoked reflectively on the test
    // thread, so its notifications exist by the time this returns.
    val job = Robolectric.buildService(NotificationJobIntent::class.java).create().get()
    NotificationJobIntent::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
        .apply { isAccessible = true }.invoke(job, intent)
}

/**
 * Returns null when nothing was posted under that id, which the tests check with assertNull.
 */
fun posted(id: Int): Notification? =
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).getNotification(id)

/**
 * A missing EXTRA_TEXT yields the string "null" instead of throwing, because Kotlin's toString on
 * a null receiver returns "null".
 */
val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

/** Checks [count] on each day of the coming year in New York, where the clocks go forward one night of it. */
fun assertWholeDaysAcrossDst(count: (Calendar) -> Long?) {
    // The default zone is process-wide, so it is saved here and restored in finally to keep New
    // York from leaking into later tests.
    val zone = TimeZone.getDefault()
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
    try {
        // Read after the switch, so today is the New York date.
        val today = LocalDate.now()
        // Offsets from 1 to 364 keep each target less than a year ahead, so the expected count is
        // simply the offset.
        for (days in 1L..364L) {
            val day = today.plusDays(days)
            // Leap days are left out of the loop.
            if (day.monthValue == 2 && day.dayOfMonth == 29) continue
            // GregorianCalendar months start at 0, hence the minus one. The calendar is midnight
            // of that day in the default zone, and the date serves as the failure message.
            assertEquals("$day", days, count(GregorianCalendar(day.year, day.monthValue - 1, day.dayOfMonth)))
        }
    } finally {
        TimeZone.setDefault(zone)
    }
}

@RunWith(RobolectricTestRunner::class)
class NotificationJobIntentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun clearEvents() = storeEvents()

    @Test
    fun postsTodaysEventWithWishAndSnoozeActions() {
        // The disabled e2 event must not appear; the text names only e1's person.
        storeEvents(event("e1", "Anna", "Birthday", 0), event("e2", "Bob", "Birthday", 0, enabled = false))

        runNotificationJob()

        val today = posted(TODAY_ID)!!
        assertEquals("Birthday Reminder", today.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Today is Anna's Birthday", today.text)
        assertEquals(listOf("Wish", "Snooze"), today.actions.map { it.title.toString() })
        // Wish opens the detail of the event over the list, its parent.
        val wish = shadowOf(today.actions[0].actionIntent).savedIntents
        assertEquals(listOf(LIST, "com.calrera.bdayreminder.ui.detail.DetailActivity"), wish.map { it.component!!.className })
        assertEquals("e1", wish.last().getStringExtra("newEventId"))
        val snooze = shadowOf(today.actions[1].actionIntent)
        // Snooze is a broadcast PendingIntent to SnoozeReceiver, not an activity.
        assertEquals(true, snooze.isBroadcast)
        assertEquals("com.calrera.bdayreminder.receivers.SnoozeReceiver", snooze.savedIntent.component!!.className)
        // Tapping the notification opens the list.
        val tap = shadowOf(today.contentIntent).savedIntent
        assertEquals(LIST, tap.component!!.className)
        assertEquals("intent::ACTION_NOTIFICATION", tap.action)
        // No stored event lies ahead, so no upcoming notification is posted.
        assertNull(posted(UPCOMING_ID))
    }

    @Test
    fun groupsSeveralEventsOfTodayAndWishOpensTheList() {
        storeEvents(event("e1", "Anna", "Birthday", 0), event("e2", "Ben", "Anniversary", 0))

        runNotificationJob()

        val today = posted(TODAY_ID)!!
        // With two events today, the text becomes a count, number is 2, and each event is an inbox
        // line "person: event".
        assertEquals("2 events today", today.text)
        assertEquals(2, today.number)
        // The lines are sorted before comparing, so their order in the notification does not
        // matter.
        assertArrayEquals(arrayOf("Anna: Birthday", "Ben: Anniversary"),
            today.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() }.sorted().toTypedArray())
        // With several events, Wish holds a single intent to the list instead of the
        // list-plus-detail stack.
        assertEquals(LIST, shadowOf(today.actions[0].actionIntent).savedIntent.component!!.className)
        assertEquals("Snooze", today.actions[1].title.toString())
    }

    @Test
    fun postsUpcomingEventsEachBehindItsSetting() {
        // 1 day is on by default, 2 and 14 are off; 7 and 30 are turned on; 3 days has no reminder;
        // reminders on the day itself are turned off.
        setSettings(R.string.pref_key_notification_seven_day to true, R.string.pref_key_notification_thirty_day to true,
            R.string.pref_key_notification_on_event to false)
        // Each event sits on a different day offset, so each expected line proves one setting. The
        // three lines are those at offsets 1, 7 and 30.
        storeEvents(event("d0", "Zoe", "Birthday", 0), event("d1", "Anna", "Birthday", 1), event("d2", "Bea", "Birthday", 2),
            event("d3", "Cid", "Birthday", 3), event("d7", "Dan", "Birthday", 7), event("d14", "Eve", "Birthday", 14),
            event("d30", "Fay", "Birthday", 30))

        runNotificationJob()

        assertNull(posted(TODAY_ID))
        val upcoming = posted(UPCOMING_ID)!!
        assertEquals("3 upcoming events", upcoming.text)
        assertEquals(listOf("Anna: Birthday", "Dan: Birthday", "Fay: Birthday"),
            upcoming.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() }.sorted())
        assertEquals(LIST, shadowOf(upcoming.contentIntent).savedIntent.component!!.className)

        // One upcoming event is told with its day count.
        setSettings(R.string.pref_key_notification_one_day to false, R.string.pref_key_notification_thirty_day to false)
        // The events are still stored. With the one-day and thirty-day reminders now off, only the
        // seven-day event remains, and a single event is shown with its day count instead of a
        // total.
        runNotificationJob()
        assertEquals("Dan: Birthday in 7 days", posted(UPCOMING_ID)!!.text)
    }

    @Test
    fun countsDaysToTheNextOccurrenceAcrossYearEndLeapDayAndDst() {
        val job = NotificationJobIntent()
        // Parses today in the given zone and counts from it to the next "dd MMMM" day, so the
        // results do not depend on the real clock.
        fun days(today: String, day: String, zone: String = "UTC"): Long? {
            val tz = TimeZone.getTimeZone(zone)
            val now = Calendar.getInstance(tz).apply {
                time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply { timeZone = tz }.parse(today)!!
            }
            return job.daysUntil(day.parseCalendar("dd MMMM")!!, now)
        }
        assertEquals(0L, days("2027-05-10 09:00", "10 May"))
        assertEquals(1L, days("2027-12-31 09:00", "01 January"))
        // From 12 December, 19 days remain in December and 11 more reach 11 January, giving 30.
        assertEquals(30L, days("2027-12-12 09:00", "11 January"))
        assertEquals(1L, days("2027-02-28 09:00", "01 March"))
        // When the year has a 29 February, it lies between, so the same pair counts 2 instead of
        // 1.
        assertEquals(2L, days("2028-02-28 09:00", "01 March"))
        // A date already past this year comes next year, over the year end and 29 February 2028.
        assertEquals(365L, days("2027-03-02 09:00", "01 March"))
        assertEquals(364L, days("2028-03-02 09:00", "01 March"))
        // The night the clocks go forward makes this day 23 hours long.
        assertEquals(1L, days("2027-03-13 09:00", "14 March", "America/New_York"))
        assertEquals(7L, days("2027-03-10 09:00", "17 March", "America/New_York"))
        // The older notification service counts the same way.
        val service = NotificationService::class.java.getDeclaredMethod("daysUntil", Calendar::class.java).apply { isAccessible = true }
        assertWholeDaysAcrossDst { service.invoke(NotificationService(), it) as Long? }
    }

    /**
     * Keys come from string resources. commit writes synchronously, so the next runNotificationJob
     * reads the new values.
     */
    private fun setSettings(vararg values: Pair<Int, Boolean>) = PreferenceManager.getDefaultSharedPreferences(app).edit().apply {
        values.forEach { (key, on) -> putBoolean(app.getString(key), on) }
    }.commit()
}
