/*
 * Reads every EventEntry from Realm and works out how many days remain until each enabled event's
 * next date. Events are split into today's list and an upcoming list for the 1, 2, 7, 14 and
 * 30-day offsets whose settings are on. Today's events are posted under id 654321 with wish and
 * snooze actions, and upcoming events under id 123456. The upcoming post is skipped when the
 * intent's action is "intent::ACTION_SNOOZE". Launcher queues the work with job id 1001, and the
 * day counts come from daysUntil plus the top-level wholeDays rounding.
 */
package com.calrera.bdayreminder.services

import android.content.Context
import android.content.Intent
import android.support.v4.app.JobIntentService
import android.text.format.DateUtils
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.calendar.getStringRes
import com.calrera.bdayreminder.calendar.hasMultiple
import com.calrera.bdayreminder.calendar.logInfo
import com.calrera.bdayreminder.calendar.logWarning
import com.calrera.bdayreminder.calendar.newCalendar
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.data.parseCalendar
import com.calrera.bdayreminder.helpers.NotificationHelper
import com.calrera.bdayreminder.ui.settings.isEventNotificationOn
import com.calrera.bdayreminder.ui.settings.isFourteenDayNotificationOn
import com.calrera.bdayreminder.ui.settings.isOneDayNotificationOn
import com.calrera.bdayreminder.ui.settings.isSevenDayNotificationOn
import com.calrera.bdayreminder.ui.settings.isThirtyDayNotificationOn
import com.calrera.bdayreminder.ui.settings.isTwoDayNotificationOn
import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.DAY_OF_YEAR
import java.util.Calendar.MONTH
import java.util.Calendar.YEAR

class NotificationJobIntent : JobIntentService() {

    override fun onHandleWork(intent: Intent) {

        logWarning("Checking for notification...")

        // The copies are detached, so they stay usable after use closes the Realm, and changes to
        // them are not saved.
        val events = getRealmInstance().use { realm ->
            realm.copyFromRealm(realm.where(EventEntry::class.java).findAll())
        }

        if (events.isNotEmpty()) {

            val persons = ArrayList<EventEntry>()
            val upcomingPersons = ArrayList<EventEntry>()
            events.forEach { person ->
                val diff = daysUntilBirthday(person)
                if (diff != null) {
                    // rowId is reused on the detached copy to carry the day count into the
                    // upcoming message.
                    person.rowId = diff
                    // The first matching branch wins, and any other count, such as 3, or any
                    // setting turned off leaves the event out.
                    when {
                        diff.toInt() == 0 && isEventNotificationOn -> {
                            persons.add(person)
                        }
                        diff.toInt() == 1 && isOneDayNotificationOn -> {
                            upcomingPersons.add(person)
                        }
                        diff.toInt() == 2 && isTwoDayNotificationOn -> {
                            upcomingPersons.add(person)
                        }
                        diff.toInt() == 7 && isSevenDayNotificationOn -> {
                            upcomingPersons.add(person)
                        }
                        diff.toInt() == 14 && isFourteenDayNotificationOn -> {
                            upcomingPersons.add(person)
                        }
                        diff.toInt() == 30 && isThirtyDayNotificationOn -> {
                            upcomingPersons.add(person)
                        }
                    }
                }
            }
            if (persons.isNotEmpty() || upcomingPersons.isNotEmpty()) {

                val notificationHelper = NotificationHelper(this)

                if (persons.isNotEmpty()) {
                    val notificationBuilder = notificationHelper.buildNotification()

                    // With several events, the notification shows a count summary and its wish
                    // action opens the list; otherwise it shows the single event's message.
                    if (persons.hasMultiple()) {
                        val bigText = getString(R.string.notification_title_template, persons.size)
                        notificationBuilder.setStyle(notificationHelper.buildSummaryNotification(bigText, persons))
                        notificationBuilder.setContentText(bigText)
                        notificationBuilder.setNumber(persons.size)

                        notificationBuilder.addAction(R.drawable.ic_wish, getStringRes(R.string.wish), notificationHelper.listPendingIntent())
                    } else {
                        val event = persons.first()
                        notificationBuilder.setContentText(notificationHelper.buildSingleMessage(event))

                        // The wish action opens the detail for that one event's id.
                        notificationBuilder.addAction(R.drawable.ic_wish, getStringRes(R.string.wish), notificationHelper.detailPendingIntent(event.id!!))
                    }

                    // Snooze is only offered on today's notification.
                    notificationBuilder.addAction(R.drawable.ic_snooze, getStringRes(R.string.snooze), notificationHelper.snoozePendingIntent())
                    notificationBuilder.setContentIntent(notificationHelper.listPendingIntent())

                    // call notify
                    notificationHelper.postNotification(654321, notificationBuilder)

                }

                // A run started by the snooze action shows today's events again but not the
                // upcoming ones.
                if (intent.action != "intent::ACTION_SNOOZE" && upcomingPersons.isNotEmpty()) {
                    // Create upcoming contact birthday notification...
                    val notificationBuilder = notificationHelper.buildNotification()

                    if (upcomingPersons.hasMultiple()) {
                        val bigText = getString(R.string.notification_title_upcoming_template, upcomingPersons.size)
                        notificationBuilder.setStyle(notificationHelper.buildSummaryNotification(bigText, upcomingPersons))
                        notificationBuilder.setContentText(bigText)
                        notificationBuilder.setNumber(upcomingPersons.size)
                    } else {
                        val person = upcomingPersons.first()

                        // The day count stored in rowId picks the plural form; 7 gives the "in 7
                        // days" quantity.
                        val day = person.rowId
                        val remainingDays = resources.getQuantityString(R.plurals.in_days, day.toInt(), day)
                        notificationBuilder.setContentText(notificationHelper.buildMultipleMessage(person) + " " + remainingDays)
                    }
                    notificationBuilder.setContentIntent(notificationHelper.listPendingIntent())

                    // call notify
                    notificationHelper.postNotification(123456, notificationBuilder)
                }
            }
        }
    }

    /**
     * Disabled events give null, and so does a missing date or a date that fails the "dd MMMM"
     * parse, because the exception is caught; such events are skipped.
     */
    private fun daysUntilBirthday(event: EventEntry): Long? {
        return try {
            if (event.enabled) {
                event.date!!.parseCalendar("dd MMMM")?.let {
                    daysUntil(it)
                }
            } else null
        } catch (e: Exception) {
            logInfo("Some error occurred, ignoring this event!!!")
            null
        }
    }

    /**
     * Copies today, including its time of day, and moves the copy to the event's day and month, so
     * an event falling today gives a zero gap and 0 days.
     */
    fun daysUntil(day: Calendar, today: Calendar = newCalendar()): Long? {
        return try {
            val birthday = today.clone() as Calendar
            // move the date to next year when it has already passed this year
            birthday[DAY_OF_MONTH] = day[DAY_OF_MONTH]
            birthday[MONTH] = day[MONTH]
            // With a 10 March today (day-of-year 69) and a 5 March birthday (64), 69 <= 64 is
            // false, so the date moves to next year, about 360 days away.
            val thisYear = today[DAY_OF_YEAR] <= birthday[DAY_OF_YEAR]
            if (!thisYear) birthday[YEAR] = today[YEAR] + 1
            val diffMillis = birthday.timeInMillis - today.timeInMillis
            // Rounds the millisecond gap to whole days; any calendar exception yields null.
            return wholeDays(diffMillis)
        } catch (ignored: Exception) {
            null
        }

    }


    companion object Launcher {
        /**
         * Every call uses job id 1001, so all checks share one job.
         */
        fun enqueueNotificationCheck(ctx: Context, intent: Intent) {
            JobIntentService.enqueueWork(ctx, NotificationJobIntent::class.java, 1001, intent)
        }
    }
}

/** Rounded, so a 23-hour gap across a DST change still counts as a whole day. */
fun wholeDays(millis: Long): Long = Math.round(millis.toDouble() / DateUtils.DAY_IN_MILLIS)
