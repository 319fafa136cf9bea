/*
 * Builds and posts event reminder notifications on one channel and creates the PendingIntents they
 * open. Constructing the helper registers the channel on Android O and later, so the channel
 * exists before anything built here is posted. A caller takes the base builder, adds a
 * single-event message or an inbox summary, attaches the snooze, list or detail intent, and passes
 * the builder to postNotification. Sound, vibration and LED follow user settings, while the
 * vibration pattern and LED color are fixed in the companion.
 */
package com.calrera.bdayreminder.helpers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getNotificationManager
import com.calrera.bdayreminder.calendar.getStringRes
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.receivers.SnoozeReceiver
import com.calrera.bdayreminder.ui.detail.DetailActivity
import com.calrera.bdayreminder.ui.event.EventListActivity
import com.calrera.bdayreminder.ui.settings.notificationTone
import com.calrera.bdayreminder.ui.settings.isNotificationLedOn
import com.calrera.bdayreminder.ui.settings.isNotificationSoundEnabled
import com.calrera.bdayreminder.ui.settings.isNotificationSoundOn

/**
 * Extends ContextWrapper so that getString, resources and the settings extension properties
 * resolve against the wrapped context.
 */
class NotificationHelper(ctx: Context) : ContextWrapper(ctx) {
    private val context: Context = ctx

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val channel = NotificationChannel(
                "alfredEvent::Follower",
                getStringRes(R.string.notification_channel),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.setShowBadge(true)

            // The channel id must match the one passed to NotificationCompat.Builder, because on O
            // and later a notification posted to an unregistered channel is not shown.
            getNotificationManager().createNotificationChannel(channel)
        }

    }

    fun buildNotification(): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(this, "alfredEvent::Follower")
            .setContentTitle(getStringRes(R.string.notification_title))
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setLargeIcon(getLargeIcon())
            .setSmallIcon(getSmallIcon())

        // On Android O and later, the channel's own sound, vibration and light settings take
        // precedence over these builder calls; the calls take effect on older versions.
        if (isNotificationSoundOn) {
            builder.setSound(Uri.parse(notificationTone))
        }

        if (isNotificationSoundEnabled) {
            builder.setVibrate(vibrationPattern)
        }

        if (isNotificationLedOn) {
            // The LED blinks 500 ms on and 500 ms off.
            builder.setLights(ledColor, 500, 500)
        }

        return builder
    }


    fun buildSummaryNotification(
        summary: String,
        eventEntryList: List<EventEntry>
    ): NotificationCompat.InboxStyle {
        val inboxStyle = NotificationCompat.InboxStyle()

        // Only indices 0 to 4 add lines, so a list of eight events shows its first five. An empty
        // list yields a style that has only the title and the summary text.
        for ((index, event) in eventEntryList.withIndex()) {
            if (index > 4) {
            } else {
                inboxStyle.addLine(
                    buildMultipleMessage(event)
                )
            }
        }

        inboxStyle.setBigContentTitle(summary)

        inboxStyle.setSummaryText(getStringRes(R.string.notification_title))

        return inboxStyle
    }

    /**
     * Builds single event notification text
     *
     * @param event Event to create message.
     * @return Composed message.
     */
    fun buildSingleMessage(event: EventEntry): String {
        return getString(
            R.string.notification_single_msg_template,
            event.personName,
            event.name
        )
    }

    /**
     * Builds multiple events notification line.
     *
     * @param event Event to create message.
     * @return Composed message.
     */
    fun buildMultipleMessage(event: EventEntry): String {
        return getString(
            R.string.notification_multiple_msg_template,
            event.personName,
            event.name
        )
    }

    fun postNotification(id: Int, notification: NotificationCompat.Builder) {
        // Posting again with the same id replaces the notification already shown under that id.
        getNotificationManager().notify(id, notification.build())
    }

    fun snoozePendingIntent(): PendingIntent {
        val snoozeIntent = Intent(context, SnoozeReceiver::class.java)
        snoozeIntent.action = "intent::ACTION_SNOOZE"
        // With fixed request code 7007 and FLAG_UPDATE_CURRENT, every call returns the same
        // PendingIntent, and its extras are updated instead of a second intent being created.
        return PendingIntent.getBroadcast(context, 7007, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun listPendingIntent(): PendingIntent {
        val listIntent = Intent(context, EventListActivity::class.java)
        listIntent.action = "intent::ACTION_NOTIFICATION"
        // Combining CLEAR_TASK with NEW_TASK discards any existing task, so the list opens as the
        // fresh root of its task.
        listIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        return PendingIntent.getActivity(
            context,
            8008,
            listIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }


    fun detailPendingIntent(id: String): PendingIntent? {
        val intent = Intent(context, DetailActivity::class.java)
        intent.action = "intent::ACTION_WISH"
        intent.putExtra("newEventId", id)

        // The back stack comes from DetailActivity's declared parents, so pressing Back after a
        // notification tap leads to the parent screen. With FLAG_UPDATE_CURRENT, the latest
        // newEventId extra replaces the extra in any existing PendingIntent that has the same
        // request code.
        val resultPendingIntent = TaskStackBuilder.create(context)
            // add all of DetailsActivity's parents to the stack,
            // followed by DetailsActivity itself
            .addParentStack(DetailActivity::class.java)
            .addNextIntent(intent)
            .getPendingIntent(8008, PendingIntent.FLAG_UPDATE_CURRENT)
        return resultPendingIntent
    }

    private fun getSmallIcon(): Int {
        return R.drawable.ic_notification
    }

    private fun getLargeIcon(): Bitmap {
        // Decodes a new bitmap on every call, which means once for each notification built.
        return BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher)
    }


    companion object NotificationDefaults {
        /**
         * Vibration durations in milliseconds, alternating wait and vibrate and starting with a
         * 100 ms wait.
         */
        private val vibrationPattern: LongArray
        private var ledColor = 0xFF493C7C.toInt()

        init {
            // Set a custom vibration pattern here (number of milliseconds each interval)
            vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 500, 200, 500)
            ledColor = 0xFF493C7C.toInt()
        }
    }

}
