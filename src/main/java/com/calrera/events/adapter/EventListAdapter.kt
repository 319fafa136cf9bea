/*
 * Shows contact events in a RecyclerView, keeping the full list in the inherited events and the
 * shown, possibly filtered list in displayedEvents. The onEvents* overrides rebuild
 * displayedEvents before notifying the view, and removing a row updates both lists and hands the
 * remaining full list to onDeleteEvent. Each row is filled by EventViewHolder, which highlights
 * the search match in the name, shows days left, age and a type icon, and sets click and
 * long-click handlers.
 */
package com.calrera.events.adapter

import android.content.Context
import android.graphics.Typeface
import android.provider.ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY
import android.provider.ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
import android.support.v4.view.ViewCompat
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getColor
import com.calrera.bdayreminder.calendar.getStringRes
import com.calrera.bdayreminder.calendar.hide
import com.calrera.bdayreminder.calendar.setLeftDrawable
import com.calrera.bdayreminder.calendar.show
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.ui.event.AbstractEventAdapter
import com.calrera.bdayreminder.widget.transform.CircleTransform
import kotlinx.android.synthetic.main.event_item.view.*

class EventListAdapter(ctx: Context,
                       events: ArrayList<EventEntry> = ArrayList(),
                       itemClick: (String, View) -> Unit,
                       itemLongClick: (EventEntry, Int) -> Unit,
                       onDeleteEvent: (List<EventEntry>) -> Unit,
                       onSearchEvent: (List<EventEntry>) -> Unit)
    : AbstractEventAdapter<EventListAdapter.EventViewHolder>(ctx, events, itemClick, itemLongClick, onDeleteEvent, onSearchEvent) {

    // Inflates without attaching to parent, because RecyclerView attaches the row itself, and
    // hands both click callbacks to the holder.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.event_item, parent, false)
        return EventViewHolder(view, itemClick, itemLongClick)
    }

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        holder.bind(displayedEvents[position])
    }

    // Counts the displayed list, so every adapter position indexes displayedEvents, not events.
    override fun getItemCount() = displayedEvents.size

    // Both lists receive the same entries, so the whole set is shown; searchQuery is left as it
    // was, so bind may still highlight names.
    override fun onEventsUpdated(events: List<EventEntry>) {
        this.events.clear();displayedEvents.clear()
        this.events.addAll(events); displayedEvents.addAll(events)
        notifyDataSetChanged()
    }

    override fun onEventsCleared() {
        // Restores the unfiltered list and clears searchQuery, so bind stops highlighting names.
        displayedEvents.clear(); displayedEvents.addAll(events); searchQuery = null; notifyDataSetChanged()
    }

    // displayedEvents must hold the new list before dispatchUpdatesTo, because the notify calls it
    // makes lead RecyclerView to read getItemCount and rebind against the current contents.
    override fun onEventsDiffed(sortedEvents: List<EventEntry>, diffResult: DiffUtil.DiffResult) {
        displayedEvents.clear(); displayedEvents.addAll(sortedEvents)
        diffResult.dispatchUpdatesTo(this)
    }

    override fun onItemRemoved(position: Int) {
        // Removes by position from the shown list but by equality from the full list, since
        // positions differ between the two while a filter is active; onDeleteEvent then gets the
        // full list without the item.
        val item = displayedEvents.removeAt(position)
        events.remove(item)
        notifyItemRemoved(position)
        onDeleteEvent(events)
    }

    inner class EventViewHolder(view: View, private val itemClick: (String, View) -> Unit,
                                private val itemLongClick: (EventEntry, Int) -> Unit)
        : RecyclerView.ViewHolder(view) {

        fun bind(event: EventEntry) {
            // Each !! throws if the entry lacks a logger, a source or a person name, so every
            // bound entry must carry all three.
            val logger = event.logger!!
            val logSource = logger.source!!
            //name
            val name = event.personName!!
            // A result of -1 leaves the name plain; any other index starts a span as long as
            // searchQuery, e.g. index 3 with a two-letter query highlights characters 3 and 4, and
            // searchQuery must then be non-null.
            val nameIndex = indexOfMatch(name)
            if (nameIndex != -1) {
                val string = SpannableString(name).apply {
                    setSpan(txtHighlighter, nameIndex, nameIndex + searchQuery!!.length, 0)
                }
                itemView.contactName.text = string
            } else
                itemView.contactName.text = name
            //date
            itemView.date.text = event.date
            //days left
            if (event.rowId.toInt() == 0) {
                // rowId serves as the day count here; 0 means today and gets bold accent text, its
                // own icon and the identifier view.
                itemView.daysLeft.text = context.getStringRes(R.string.today)
                itemView.daysLeft.typeface = Typeface.DEFAULT_BOLD
                itemView.daysLeft.setTextColor(context.getColor(R.color.colorAccent))
                itemView.daysLeft.setLeftDrawable(R.drawable.ic_history_18dp_accent)
                itemView.identifier.show()
            } else {
                itemView.identifier.hide()
                itemView.daysLeft.typeface = Typeface.DEFAULT
                itemView.daysLeft.setTextColor(context.getColor(android.R.color.tab_indicator_text))
                itemView.daysLeft.setLeftDrawable(R.drawable.ic_history_18dp)
                // rowId is both the plural quantity and the format argument, so the chosen plural
                // form matches the number printed.
                itemView.daysLeft.text = context.resources.getQuantityString(R.plurals.in_days,
                        event.rowId.toInt(),
                        event.rowId.toInt())
            }
            //age
            val age = logSource.age
            // Age is shown only for repeating events of the birthday type.
            if (age != null && event.type == TYPE_BIRTHDAY && event.repeating) {
                // Text from index 6 to the end is drawn at twice the size; the SPANNABLE buffer
                // type keeps that span on the view.
                val numText = String.format(context.getStringRes(R.string.age_template), logSource.age)
                val string = SpannableString(numText)
                string.setSpan(RelativeSizeSpan(2f), 6, string.length, 0)
                itemView.age.setText(string, TextView.BufferType.SPANNABLE)
            } else itemView.age.text = ""
            //event type
            itemView.eventType.text = event.name
            // Anniversaries and birthdays get their own icons; every other type falls back to a
            // star.
            when (event.type) {
                TYPE_ANNIVERSARY -> itemView.eventType.setLeftDrawable(R.drawable.ic_giftcard_18dp)
                TYPE_BIRTHDAY -> itemView.eventType.setLeftDrawable(R.drawable.ic_cake_18dp)
                else -> itemView.eventType.setLeftDrawable(R.drawable.ic_star_18dp)
            }
            //bind transition
            Picasso.with(context)
                    .load(logger.birthday)
                    .placeholder(logSource.icon)
                    .transform(CircleTransform())
                    .into(itemView.avatar)
            // Naming the avatar after the event id lets a shared-element transition find it; the
            // click passes that id along with the avatar view.
            ViewCompat.setTransitionName(itemView.avatar, event.id)
            itemView.setOnClickListener { itemClick(event.id!!, itemView.avatar) }
            // adapterPosition is read when the press happens, not at bind time, so it reflects
            // later moves; returning true consumes the long press so no normal click follows.
            itemView.setOnLongClickListener { itemLongClick(event, adapterPosition); true }
        }
    }
}
