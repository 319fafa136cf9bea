/*
 * Draws the home-screen widget from the event store: the system's onUpdate and the app's own
 * update(context) both end in draw, which rebuilds every row and pushes one RemoteViews to all
 * widget ids at once. upcomingEvents reads every EventEntry from Realm and keeps the enabled ones
 * that have a date and a person name. It orders them by days left and turns the first five into
 * WidgetEvent rows through ContactEventMapper.
 */
package com.calrera.bdayreminder.ui.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.drawableToBitmap
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.data.ContactEventMapper
import com.calrera.bdayreminder.model.ZodiacSign
import com.calrera.bdayreminder.model2.EventEntry

/**
 * Home-screen widget listing the next events from the store.
 */
class AlfredAppWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        draw(context, appWidgetManager, appWidgetIds)
    }

    companion object {
        private const val MAX_EVENTS = 5

        fun update(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            // Looks up every placed widget of this provider, so any code holding a Context can
            // redraw them.
            draw(context, manager, manager.getAppWidgetIds(ComponentName(context, AlfredAppWidgetProvider::class.java)))
        }

        private fun draw(context: Context, manager: AppWidgetManager, ids: IntArray) {
            if (ids.isEmpty()) {
                // With no widget placed, the Realm query is skipped too.
                return
            }
            val views = RemoteViews(context.packageName, R.layout.widget_events)
            // Clears the rows of the previous draw so they don't pile up.
            views.removeAllViews(R.id.widget_list)
            for (event in upcomingEvents(context)) {
                val row = RemoteViews(context.packageName, R.layout.widget_event_row)
                row.setTextViewText(R.id.widget_event_person, event.personName)
                // listOfNotNull drops a missing zodiac sign, so a row reads name · date · sign or
                // just name · date.
                row.setTextViewText(R.id.widget_event_info, listOfNotNull(event.name, event.dateText, event.zodiacSign).joinToString(" · "))
                row.setImageViewBitmap(R.id.widget_event_icon, event.icon.drawableToBitmap(48, 48))
                views.addView(R.id.widget_list, row)
            }
            manager.updateAppWidget(ids, views)
        }

        private fun upcomingEvents(context: Context): List<WidgetEvent> {
            val mapper = ContactEventMapper(context)
            // copyFromRealm detaches the rows, so they outlive the closed instance, and rowId can
            // be overwritten below without writing to the store.
            val events = getRealmInstance().use { realm -> realm.copyFromRealm(realm.where(EventEntry::class.java).findAll()) }
            return events.filter { it.enabled && it.date != null && it.personName != null }
                .onEach { it.rowId = mapper.daysUntilBirthdayOrZero(it.date!!) }
                .sortedBy { it.rowId }
                .take(MAX_EVENTS)
                .map { event ->
                    val zodiac = ZodiacSign.fromDate(event.date!!, "dd MMMM")?.let { context.getString(it.labelRes) }
                    // When formatDayText returns null, the raw date string stands in.
                    mapper.toWidgetEvent(event, mapper.formatDayText(event.rowId, event.date!!) ?: event.date!!, zodiac)
                }
        }
    }
}
