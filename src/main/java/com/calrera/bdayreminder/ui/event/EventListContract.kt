/*
 * Defines the view and presenter pair for the event list. The presenter sorts, deletes and updates
 * events. The view shows the list with its DiffUtil result, removes single rows and toggles a
 * loading indicator.
 */
package com.calrera.bdayreminder.ui.event

import android.support.v7.util.DiffUtil
import android.widget.FrameLayout
import com.calrera.bdayreminder.base.Presenter
import com.calrera.bdayreminder.base.RangeChangeListener
import com.calrera.bdayreminder.calendar.hide
import com.calrera.bdayreminder.calendar.show
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.Person2

interface EventListContract {
    interface EventListView : RangeChangeListener<EventListPresenter> {

        fun showEvents(events: List<EventEntry>, diffResult: DiffUtil.DiffResult)
        fun onEventRemoved(position: Int)
        fun onEventsUpdated()
        fun getProgressContainer(): FrameLayout

        /**
         * These default methods show and hide the container from getProgressContainer, so an
         * implementer only has to supply that view.
         */
        fun showLoading() {
            getProgressContainer().show()
        }

        fun hideLoading() {
            getProgressContainer().hide()
        }
    }

    interface EventListPresenter : Presenter {
        fun onEventsSorted(events: List<EventEntry>, order: SortOrder)
        fun deleteEvent(eventId: String, position: Int)
        fun onEventUpdated(oldPerson: Person2, newPerson: Person2)
    }
}
