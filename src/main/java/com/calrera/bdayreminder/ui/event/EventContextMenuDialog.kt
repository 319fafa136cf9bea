/*
 * Shows a bottom sheet menu for one event and reports the user's choice to the hosting activity.
 * The static show method stores the event id and list position in the fragment arguments.
 * onViewCreated reads the id, loads a detached copy of the event from Realm to title the sheet,
 * and wires the three buttons. Each button passes the id, the event's contact id, its action and
 * the position to the host's Callback, then dismisses the sheet.
 */
package com.calrera.bdayreminder.ui.event

import android.content.Context
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.calendar.showDialogFragment
import com.calrera.bdayreminder.model2.EventEntry
import kotlinx.android.synthetic.main.bottom_dialog_event_list_item_menu.*

class EventContextMenuDialog : BottomSheetDialogFragment() {

  private lateinit var mEvent: EventEntry
  private var callback: Callback? = null

    // Any host that does not implement Callback fails with a RuntimeException as soon as the
    // dialog attaches.
    override fun onAttach(context: Context?) {
        super.onAttach(context)

        if (context is Callback) {
            callback = context
        } else {
            throw RuntimeException("$context must implement EventContextMenuDialog.Callback")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_dialog_event_list_item_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The arguments bundle must exist, so the dialog has to be created through show; otherwise
        // this throws.
        val eventId = arguments!![EventContextMenuDialog.eventIdKey] as String

        // copyFromRealm detaches the entry, so mEvent stays readable after use closes the Realm
        // instance.
        mEvent = getRealmInstance().use {
            val result = it.where<EventEntry>(EventEntry::class.java).equalTo(EventEntry.ID, eventId).findFirst()
            it.copyFromRealm(result)
        }

        lblEventItemMenuTitle.text = mEvent.personName

        btnDeleteEvent.setOnClickListener {
            notifyCallbackAndDismiss(eventId, EventAction.DELETE)
        }

        btnEditEvent.setOnClickListener {
            notifyCallbackAndDismiss(eventId, EventAction.EDIT)
        }

        btnMergeEvent.setOnClickListener {
            notifyCallbackAndDismiss(eventId, EventAction.MERGE)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference here keeps the dialog from holding on to the activity after
        // detach.
        callback = null
    }

    private fun notifyCallbackAndDismiss(eventId: String, action: EventAction) {
        callback?.let {
            val pos = arguments!![itemPositionKey] as Int
            // The event must have a contact id, or the !! throws on click.
            it.onAction(eventId, mEvent.contactId!!, action, pos)
        }
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG = EventContextMenuDialog::class.java.simpleName
        private var eventIdKey = "event_id"
        private var itemPositionKey = "item_position"

        fun show(ctx: FragmentActivity, id: String, pos: Int) {
            val dialog = EventContextMenuDialog()
            val bundle = Bundle()
            bundle.putString(eventIdKey, id)
            bundle.putInt(itemPositionKey, pos)
            dialog.arguments = bundle
            dialog.showDialogFragment(ctx, EventContextMenuDialog.TAG)
        }
    }

    // The host receives the event id, contact id, chosen action, and the position originally given
    // to show.
    interface Callback {
        fun onAction(eventId: String, contactId: String, action: EventAction, itemPosition: Int)
    }
}
