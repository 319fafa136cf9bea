/*
 * Binds calendar events to list rows. The activity swaps the whole list through setEvents and
 * reads the same events list back to work out scroll positions. Each row shows an optional date,
 * the person and event names, and a photo, and a tap hands the event id to the supplied callback.
 */
package com.calrera.bdayreminder.ui.calendar

import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getStringRes
import com.calrera.bdayreminder.widget.LetterIconFactory
import com.calrera.bdayreminder.widget.color.ColorGenerator
import com.calrera.bdayreminder.widget.transform.CircleTransform
import kotlinx.android.synthetic.main.list_calendar_event.view.*

class CalendarAdapter(val events: ArrayList<CalendarEvent> = ArrayList(),
                      private val itemClick: (String) -> Unit) : RecyclerView.Adapter<CalendarAdapter.EventViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        return EventViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_calendar_event, parent, false), itemClick)
    }

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        holder.bind(events[position])
    }

    override fun getItemCount(): Int {
        return events.size
    }

    // The list is refilled in place because events is a val that the activity also reads, and
    // every row is then rebound.
    fun setEvents(items: List<CalendarEvent>) {
        this.events.clear()
        this.events.addAll(items)
        notifyDataSetChanged()
    }

    fun isEmpty() = events.isEmpty()

    class EventViewHolder(private val view: View, private val itemClick: (String) -> Unit) : RecyclerView.ViewHolder(view) {

        fun bind(event: CalendarEvent) {

            // The date text is built from the first two and last three characters of event.date,
            // and the span enlarges the first two characters of the result by 1.5. Rows without
            // showDay leave the date blank.
            if (event.showDay) {
                val dateTemplate = itemView.context.getStringRes(R.string.event_date_template)
                val formattedDate = String.format(dateTemplate, event.date.take(2), event.date.takeLast(3))
                val spannedDate = SpannableString(formattedDate)
                spannedDate.setSpan(RelativeSizeSpan(1.5f), 0, 2, 0)
                itemView.listCalDate.setText(spannedDate, TextView.BufferType.SPANNABLE)
            } else {
                itemView.listCalDate.setText("")
            }
            // Colour is set in both branches because a recycled holder would otherwise keep the
            // previous row's colour.
            if (event.isToday) {
                itemView.listCalDate.setTextColor(itemView.context.getColor(R.color.colorAccent))
            } else {
                itemView.listCalDate.setTextColor(itemView.context.getColor(android.R.color.tab_indicator_text))
            }
            itemView.listCalPersonName.text = event.personName
            itemView.listCalEventName.text = event.eventName
            // The letter icon for the person's name stays until the photo loads, and the loaded
            // photo is cropped to a circle.
            Picasso.with(itemView.context)
                    .load(event.photoUrl)
                    .placeholder(LetterIconFactory.builder().build(event.personName, ColorGenerator.MATERIAL.get()))
                    .transform(CircleTransform())
                    .into(itemView.listCalEventIcon)
            // This is set on every bind, so a recycled row reports the id of the event it now
            // shows.
            itemView.setOnClickListener { itemClick(event.id) }
        }
    }
}
