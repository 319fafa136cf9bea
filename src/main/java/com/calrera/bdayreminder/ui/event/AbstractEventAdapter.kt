/*
 * Keeps the full list of events and a displayed subset for a RecyclerView, filtered by person name
 * through Filterable. The Filter matches names off the main thread, then publishResults stores the
 * query, copies the matches into displayedEvents, redraws, and passes them to onSearchEvent.
 * Subclasses supply the view holder and the abstract hooks, and can use indexOfMatch with
 * txtHighlighter to mark the matched text.
 */
package com.calrera.bdayreminder.ui.event

import android.content.Context
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.Filter
import android.widget.Filterable
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.model2.EventEntry as Event
import com.calrera.bdayreminder.helpers.ContactActions
import java.util.LinkedList
import java.util.Locale

/**
 * events is the unfiltered source, and this class only reads it.
 */
abstract class AbstractEventAdapter<VH : RecyclerView.ViewHolder>(
        val context: Context,
        internal val events: ArrayList<Event>,
        val itemClick: (String, View) -> Unit,
        val itemLongClick: (Event, Int) -> Unit,
        val onDeleteEvent: (List<Event>) -> Unit,
        private val onSearchEvent: (List<Event>) -> Unit
) : RecyclerView.Adapter<VH>(), Filterable {
    var searchQuery: String? = null
    internal val txtHighlighter by lazy {
        TextAppearanceSpan(context, R.style.searchTextHighlight)
    }

    /**
     * This is evaluated once, on first access, and cached, so later connectivity changes are not
     * reflected here.
     */
    internal val hasInternetConnection by lazy {
        ContactActions.isNetworkConnected(context)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val filterResults = FilterResults()
                val searchQuery = if (constraint.isEmpty()) null else constraint.toString()
                if (searchQuery == null || searchQuery!!.isEmpty()) {
                    // An empty query publishes the source list itself, not a copy.
                    filterResults.values = events
                    filterResults.count = events.size
                } else {
                    val tempList = ArrayList<Event>()

                    for (event in events) {
                        // personName must be non-null, or the !! throws. Empty names are skipped.
                        val name = event.personName!!
                        if (name.isEmpty()) {
                            continue
                        }
                        // This is a case-insensitive substring test: the query "an" matches both
                        // "Anna" and "Joanne".
                        if (name.toLowerCase().contains(searchQuery!!.toLowerCase())) {
                            tempList.add(event)
                        }
                    }

                    filterResults.values = tempList
                    filterResults.count = tempList.size
                }
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // The whole list is replaced and redrawn, then onSearchEvent gets the displayed
                // list.
                // The query for highlights is set here, on the main thread, with the list it matches.
                searchQuery = if (charSequence.isEmpty()) null else charSequence.toString()
                replaceEvents(filterResults.values as ArrayList<Event>)
            }
        }
    }

    /**
     * Returns where the query starts in displayName, ignoring case. For "Anna Smith" and the query
     * "sm" this gives 5. It returns -1 when there is no query or no match.
     */
    fun indexOfMatch(displayName: String): Int {
        var position = -1
        if (searchQuery != null && !searchQuery!!.isEmpty()) {
            val sName = displayName.toLowerCase(Locale.getDefault())
            val sQuery = searchQuery!!.toLowerCase(Locale.getDefault())
            position = sName.indexOf(sQuery)
        }
        return position
    }

    abstract fun onEventsDiffed(events: List<Event>, diff: DiffUtil.DiffResult)
    abstract fun onEventsUpdated(events: List<Event>)
    abstract fun onEventsCleared()
    abstract fun onItemRemoved(position: Int)

    /**
     * A null list is ignored, so the displayed items stay as they were.
     */
    private fun replaceEvents(events: List<Event>?) {
        if (events != null) {
            this.displayedEvents.clear()
            this.displayedEvents.addAll(events)
            this.notifyDataSetChanged()

            onSearchEvent(displayedEvents)
        }
    }

    /**
     * This stays empty until a filter publishes results, because replaceEvents is its only writer
     * here.
     */
    val displayedEvents = LinkedList<Event>()
}
