/*
 * Scans every stored event once per intent and posts at most two notifications: one for events
 * that fall today and one for events a set number of days away. Entries are copied out of Realm,
 * and each enabled entry's day count comes from daysUntilEvent and daysUntil. That count is stored
 * in rowId, and per-offset settings decide whether the entry goes into the today list or the
 * upcoming list. The upcoming notification is skipped when the intent carries the snooze action.
 */
package com.calrera.bdayreminder.services

import android.app.IntentService
import android.content.Intent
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
import java.util.ArrayList
import java.util.Calendar

class NotificationService : IntentService(NotificationService::class.java.simpleName) {

    /**
     * Handles the intent. This method runs on a background thread, and can do long-running work.
     *
     * @param intent Rather than starting a new Service for each call, IntentService queues each
     * `Intent` instance as it comes in from [.startService], and passes each Intent to [.onHandleIntent].
     */
    override fun onHandleIntent(intent: Intent?) {
        logWarning("Checking for notification...")

        // copyFromRealm returns unmanaged objects, so they stay usable after `use` closes the
        // instance, and the rowId writes below stay in memory and are not saved.
        val persons = getRealmInstance().use {
            it.copyFromRealm(it.where(EventEntry::class.java).findAll())
        }

        if (!persons.isEmpty()) {

            val todays = ArrayList<EventEntry>()
            val upcomings = ArrayList<EventEntry>()

            persons.forEach {
                // A null result drops the entry; that happens for disabled entries, dates that
                // fail to parse, or any caught failure. The day count is parked in rowId so the
                // single-upcoming message can read it later.
                it.daysUntilEvent()?.run {
                    it.rowId = this
                    // Only the offsets 0, 1, 2, 7, 14 and 30 are matched, each gated by its own
                    // setting; any other count, such as 5, puts the entry in neither list.
                    when (this.toInt()) {
                        0 -> when {
                            this@NotificationService.isEventNotificationOn -> todays.add(it)
                        }
                        1 -> when {
                            this@NotificationService.isOneDayNotificationOn -> upcomings.add(it)
                        }
                        2 -> when {
                            this@NotificationService.isTwoDayNotificationOn -> upcomings.add(it)
                        }
                        7 -> when {
                            this@NotificationService.isSevenDayNotificationOn -> upcomings.add(it)
                        }
                        14 -> when {
                            this@NotificationService.isFourteenDayNotificationOn -> upcomings.add(
                                it
                            )
                        }
                        30 -> when {
                            this@NotificationService.isThirtyDayNotificationOn -> upcomings.add(it)
                        }
                    }
                }

            }

            if (todays.isNotEmpty() || upcomings.isNotEmpty()) {

                val helper = NotificationHelper(this)

                if (todays.isNotEmpty()) { //Notify today's only
                    val builder = helper.buildNotification()
                    // With several of today's events, the title carries the count and the Wish
                    // action opens the list. With one event, the text comes from that event and
                    // Wish targets its id, which must be non-null or `!!` throws.
                    if (todays.hasMultiple()) {
                        val title = getString(R.string.notification_title_template, todays.size)
                        builder.setStyle(helper.buildSummaryNotification(title, todays))
                        builder.setContentText(title)
                        builder.setNumber(todays.size)
                        builder.addAction(
                            R.drawable.ic_wish, getStringRes(
                                R.string.wish
                            ), helper.listPendingIntent()
                        )
                    } else {
                        val singleEvent = todays.first()
                        builder.setContentText(helper.buildSingleMessage(singleEvent))
                        builder.addAction(
                            R.drawable.ic_wish, getStringRes(
                                R.string.wish
                            ), helper.detailPendingIntent(singleEvent.id!!)
                        )
                    }

                    // Snooze and the list content intent are added in both branches.
                    builder.addAction(
                        R.drawable.ic_snooze, getStringRes(
                            R.string.snooze
                        ), helper.snoozePendingIntent()
                    )
                    builder.setContentIntent(helper.listPendingIntent())

                    // Today's notification and the upcoming one use different fixed IDs.
                    helper.postNotification(654321, builder)
                }

                //Snooze shouldn't create future events
                if (intent == null || intent.action != "intent::ACTION_SNOOZE") {

                    // This block runs for a null intent or any action other than snooze, so a
                    // snooze still re-posts today's events.
                    if (upcomings.isNotEmpty()) {
                        val builder = helper.buildNotification()
                        if (upcomings.hasMultiple()) {
                            val title = getString(
                                R.string.notification_title_upcoming_template,
                                upcomings.size
                            )
                            builder.setStyle(helper.buildSummaryNotification(title, upcomings))
                            builder.setContentText(title)
                            builder.setNumber(upcomings.size)
                        } else {
                            val next = upcomings.first()
                            // rowId holds the day count from the loop; for example, 7 selects the
                            // quantity string of in_days for 7, which is appended after the event
                            // message.
                            val days = next.rowId
                            builder.setContentText(
                                "${helper.buildMultipleMessage(next)} ${resources.getQuantityString(
                                    R.plurals.in_days, days.toInt(), days
                                )}"
                            )
                        }
                        builder.setContentIntent(helper.listPendingIntent())
                        helper.postNotification(123456, builder)
                    }

                }

            }

        }

    }

    /**
     * Returns null for disabled entries or when parseCalendar yields null. A null date makes `!!`
     * throw, and the exception is caught, logged and treated as null. The "dd MMMM" pattern means
     * only the day and month feed daysUntil.
     */
    private fun EventEntry.daysUntilEvent(): Long? {
        try {
            if (enabled) {
                val targetCalendar: Calendar?
                val eventTimeToShow = "dd MMMM"
                targetCalendar = this.date!!.parseCalendar(eventTimeToShow)
                targetCalendar?.run {
                    return daysUntil(this)
                }
            }
        } catch (e: Exception) {
            this@NotificationService.logInfo("Some error occurred, ignoring this event!!!")
        }
        return null
    }

    /**
     * The target is cloned from now, so it keeps the current year and time of day and takes only
     * the day and month from the parsed date.
     */
    private fun daysUntil(targetCalendar: Calendar): Long? {
        try {
            val current = newCalendar()
            val target = current.clone() as Calendar
            target.set(Calendar.DAY_OF_MONTH, targetCalendar.get(Calendar.DAY_OF_MONTH))
            target.set(Calendar.MONTH, targetCalendar.get(Calendar.MONTH))

            // Dates already passed this year roll to the next year. For example, with today at 30
            // Dec and a target of 2 Jan, day-of-year 364 is greater than 2, so the target moves to
            // 2 Jan of next year, about 3 days away.
            if (current.get(Calendar.DAY_OF_YEAR) > target.get(Calendar.DAY_OF_YEAR))
                target.set(Calendar.YEAR, current.get(Calendar.YEAR) + 1)

            val diff = target.timeInMillis - current.timeInMillis
            val days = wholeDays(diff)

            return days

        } catch (e: Exception) {
            // Any failure here becomes null, which daysUntilEvent passes on and which skips the
            // entry.
            return null
        }
    }

}
