/*
 * Shows events in a RecyclerView and, when online with no search query, places a native ad row at
 * every position divisible by ten. getItemViewType, getItemCount, adCount and getActualPosition
 * must agree on where the ad rows sit, because binding and removal turn adapter positions into
 * indexes in displayedEvents. Event rows show a name highlight, days left, age, type icon and
 * avatar, and pass clicks back through the constructor callbacks. Ad rows draw a random ad from a
 * NativeAdIterator that addNativeAds fills, and the last bound ad row is refreshed when new ads
 * arrive.
 */
package com.calrera.bdayreminder.ui.event

import android.content.Context
import android.graphics.Typeface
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
import com.appodeal.ads.NativeAd
import com.squareup.picasso.Picasso
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getColor
import com.calrera.bdayreminder.calendar.getStringRes
import com.calrera.bdayreminder.calendar.hide
import com.calrera.bdayreminder.calendar.logWarning
import com.calrera.bdayreminder.calendar.makeInvisible
import com.calrera.bdayreminder.calendar.setLeftDrawable
import com.calrera.bdayreminder.calendar.show
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.helpers.NativeAdIterator
import com.calrera.bdayreminder.widget.transform.CircleTransform
import kotlinx.android.synthetic.main.event_item.view.*
import kotlinx.android.synthetic.main.native_ads.view.*
import java.util.Random

/**
 * The callbacks and both lists go to AbstractEventAdapter; this class only adds the ad layout on
 * top of them.
 */
class NativeAdEventAdapter(ctx: Context,
                           events: ArrayList<EventEntry> = ArrayList(),
                           itemClick: (String, View) -> Unit,
                           itemLongClick: (EventEntry, Int) -> Unit,
                           onDeleteEvent: (List<EventEntry>) -> Unit,
                           onSearchEvent: (List<EventEntry>) -> Unit) : AbstractEventAdapter<RecyclerView.ViewHolder>(context = ctx,
    events = events,
    itemClick = itemClick,
    itemLongClick = itemLongClick,
    onDeleteEvent = onDeleteEvent,
    onSearchEvent = onSearchEvent) {

    /**
     * The two view type ids only need to differ from each other.
     */
    private val normalViewType = 100
    private val adViewType = 200
    /**
     * Holds the adapter position of the last bound ad row, or -1 until one is bound; addNativeAds
     * uses it to redraw that row.
     */
    private var adPosition = -1

    // Online and with no search query, every tenth row is a native ad
    override fun getItemViewType(position: Int): Int {
        return when {
            !hasInternetConnection -> normalViewType
            // For example, positions 0, 10 and 20 are ads and every other position is an event.
            searchQuery.isNullOrEmpty() -> when (position % 10) {
                0 -> adViewType
                else -> normalViewType
            }
            else -> normalViewType
        }
    }

    override fun getItemCount(): Int = when {
        !hasInternetConnection -> displayedEvents.size
        // With 10 events, adCount is 2, so there are 12 rows: ads at 0 and 10 and events at 1 to 9
        // and 11.
        searchQuery.isNullOrEmpty() -> displayedEvents.size + adCount
        else -> displayedEvents.size
    }

    // One ad row leads every block of up to nine events
    private val adCount: Int
        get() = when {
            displayedEvents.isEmpty() -> 0
            // Fewer than ten events still get one leading ad at position 0.
            displayedEvents.size < 10 -> 1
            else -> (displayedEvents.size - 1) / 9 + 1
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == adViewType) {
            createAdViewHolder(parent)
        } else {
            createEventViewHolder(parent)
        }
    }

    private fun createEventViewHolder(group: ViewGroup): EventViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.event_item, group, false)
        return EventViewHolder(view, itemClick, itemLongClick)
    }

    private fun createAdViewHolder(group: ViewGroup): AdViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.native_ads, group, false)
        val adContainer: ViewGroup = view as ViewGroup;
        return AdViewHolder(adContainer)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The view type is worked out again from the position, so it matches the holder that
        // onCreateViewHolder made for that type.
        if (getItemViewType(position) == adViewType) {
            (holder as AdViewHolder).bindNativeAd()
        } else {
            val eventHolder = holder as EventViewHolder
            val event = displayedEvents[getActualPosition(position)]
            eventHolder.bind(event)
        }
    }

    // Maps an adapter position to an index in items, skipping the ad rows
    private fun getActualPosition(position: Int): Int = when {
        // Offline or while searching there are no ad rows, so positions map straight to indexes.
        !hasInternetConnection || !searchQuery.isNullOrEmpty() -> position
        // Below ten events only position 0 is an ad, so each event sits one row later.
        displayedEvents.size < 10 -> position - 1
        else -> position - (position.div(10)) - 1
    }

    /**
     * Both lists are replaced with the same entries, so any earlier filter is dropped from
     * displayedEvents.
     */
    override fun onEventsUpdated(alfredEvents: List<EventEntry>) {
        events.clear()
        displayedEvents.clear()
        events.addAll(alfredEvents)
        displayedEvents.addAll(alfredEvents)
        notifyDataSetChanged()
    }

    override fun onEventsCleared() {
        displayedEvents.clear()
        displayedEvents.addAll(events)
        // Items are first restored from events, then the filter is cleared.
        searchQuery = null
        notifyDataSetChanged()
    }

    /**
     * Only displayedEvents changes, and the whole list is redrawn with notifyDataSetChanged.
     */
    override fun onEventsDiffed(sortedEvents: List<EventEntry>, diffResult: DiffUtil.DiffResult) {
        displayedEvents.clear()
        displayedEvents.addAll(sortedEvents)
        notifyDataSetChanged()
    }

    private val adManager = NativeAdIterator()
    private val random = Random()

    /**
     * This is called only after hasItems in bindNativeAd, so countItems is at least 1 here.
     */
    private fun pickRandomAdIndex(): Int =
            if (adManager.countItems() == 1) 0 else random.nextInt(adManager.countItems())

    /**
     * The position passed in is an adapter position and is translated before it is removed from
     * displayedEvents. The matching entry is then removed from events, and the callback receives the full
     * remaining list.
     */
    override fun onItemRemoved(position: Int) {
        // With 10 events online and no query, removing row 11 takes index 9.
        val event = displayedEvents.removeAt(getActualPosition(position))
        events.remove(event)
        notifyItemRemoved(position)
        // The full refresh follows the single-row notice because the ad rows after the removed row
        // can move.
        notifyDataSetChanged()
        onDeleteEvent(events)
    }

    /**
     * This is synchronized with clearNativeAds, so adding ads and clearing the iterator do not run
     * at the same time.
     */
    @Synchronized
    fun addNativeAds(ads: List<NativeAd>) {
        adManager.addAds(ads)
        // Only the last bound ad row is refreshed. Other visible ad rows pick up new ads when they
        // are bound again.
        if (adPosition != -1)
            notifyItemChanged(adPosition)
    }

    @Synchronized
    fun clearNativeAds() = adManager.clearItems()

    inner class EventViewHolder(view: View,
                                private val itemClick: (String, View) -> Unit,
                                private val itemLongClick: (EventEntry, Int) -> Unit)
        : RecyclerView.ViewHolder(view) {

        fun bind(event: EventEntry) = with(event) {
            // logger, its source and personName must be non-null, or `!!` throws while binding.
            val entryLogger = logger!!
            val contact = entryLogger.source!!
            val name = personName!!
            // A result of -1 means no highlight. Otherwise the span covers searchQuery's length
            // from that index, so searchQuery must be non-null whenever a match is found.
            val indexOfQuery = indexOfMatch(name)

            if (indexOfQuery == -1) {
                itemView.contactName.text = name
            } else {
                val wordToSpan = SpannableString(name)
                wordToSpan.setSpan(txtHighlighter, indexOfQuery, indexOfQuery + searchQuery!!.length, 0)
                itemView.contactName.text = wordToSpan
            }
            itemView.date.text = date

            // rowId works as the day count: 0 gets the bold accent "today" style and shows
            // identifier. Any other value gets a plural "in N days" text.
            if (rowId.toInt() == 0) {
                itemView.daysLeft.text = itemView.context.getStringRes(R.string.today)
                itemView.daysLeft.typeface = Typeface.DEFAULT_BOLD
                itemView.daysLeft.setTextColor(context.getColor(R.color.colorAccent))
                itemView.daysLeft.setLeftDrawable(R.drawable.ic_history_18dp_accent)
                itemView.identifier.show()
            } else {
                itemView.identifier.hide()
                itemView.daysLeft.typeface = Typeface.DEFAULT
                itemView.daysLeft.setTextColor(context.getColor(android.R.color.tab_indicator_text))
                itemView.daysLeft.setLeftDrawable(R.drawable.ic_history_18dp)
                itemView.daysLeft.text = itemView.context.resources.getQuantityString(R.plurals.in_days, rowId.toInt(), rowId.toInt())
            }

            // The age is shown only for repeating birthday events with a known age. Otherwise the
            // text is cleared so a recycled row does not keep an old age.
            if (contact.age != null && type == TYPE_BIRTHDAY && repeating) {
                val temp = itemView.context.getStringRes(R.string.age_template)
                val contactAge = String.format(temp, contact.age)
                val word = SpannableString(contactAge)
                // Text from offset 6 to the end is drawn at twice the size, so the formatted
                // template must be at least six characters long.
                word.setSpan(RelativeSizeSpan(2f), 6, word.length, 0)
                itemView.age.setText(word, TextView.BufferType.SPANNABLE)
            } else {
                itemView.age.text = ""
            }
            itemView.eventType.text = event.name

            when (type) {
                1 -> itemView.eventType.setLeftDrawable(R.drawable.ic_giftcard_18dp)
                3 -> itemView.eventType.setLeftDrawable(R.drawable.ic_cake_18dp)
                else -> itemView.eventType.setLeftDrawable(R.drawable.ic_star_18dp)
            }

            // Load picture
            Picasso.with(itemView.context)
                    .load(entryLogger.birthday)
                    .placeholder(contact.icon)
                    .transform(CircleTransform())
                    .into(itemView.avatar)

            // The avatar's transition name is the event id, and itemClick gets that same id and
            // view, which matches a shared-element transition.
            ViewCompat.setTransitionName(itemView.avatar, event.id)

            itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    itemClick(event.id!!, itemView.avatar)
                }
            })

            itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    // adapterPosition counts ad rows, so the receiver gets an adapter position,
                    // not an index in displayedEvents.
                    itemLongClick(event, adapterPosition)
                    // Returning true consumes the long press, so no normal click follows it.
                    return true
                }
            })
        }
    }

    private inner class AdViewHolder(private val adContainer: ViewGroup) : RecyclerView.ViewHolder(adContainer) {

        fun bindNativeAd() {
            // The position is recorded before the check for ads, so a row bound while no ads exist
            // can still be refreshed by addNativeAds.
            adPosition = adapterPosition

            // With no ads the row keeps whatever views it was inflated or last bound with.
            if (adManager.hasItems()) {
                val position = pickRandomAdIndex()
                logWarning("Retrieving {$position} item from native container of size [${adManager.countItems()}]")
                val ad = adManager.getItem(position)

                adContainer.adTitle.text = ad.title
                adContainer.adDescription.text = ad.description

                if (ad.rating > 0) {
                    adContainer.adRatingBarContainer.show()
                    adContainer.adRatingBar.rating = ad.rating
                    adContainer.adRatingBar.stepSize = 0.1f
                } else {
                    // makeInvisible is used here, not hide, which in the event rows is the
                    // counterpart of show.
                    adContainer.adRatingBarContainer.makeInvisible()
                }
                adContainer.adInstallBtn.text = ad.callToAction

                // The whole container is registered with the ad, not just the install button.
                ad.registerViewForInteraction(adContainer)

                val providerView = ad.getProviderView(adContainer.context)

                // The slot is cleared; a non-null provider view then fills it, leaving the slot it
                // was shown in before.
                adContainer.adProviderView.removeAllViews()
                if (providerView != null) {
                    (providerView.parent as? ViewGroup)?.removeView(providerView)
                    adContainer.adProviderView.addView(providerView)
                }

                // Loading ad icon
                Picasso.with(adContainer.context)
                        .load(ad.iconUrl)
                        .into(adContainer.adIcon)
            }
        }

    }

}
