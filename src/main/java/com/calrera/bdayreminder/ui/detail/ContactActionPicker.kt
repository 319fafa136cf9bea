/*
 * Shows the given numbers or addresses as a dialog list and reports the tapped one, with its
 * medium, to the host activity, which must implement ActionCallback. The medium and the items
 * travel in the fragment arguments, so they are still there when the dialog is re-created.
 */
package com.calrera.bdayreminder.ui.detail

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.showDialogFragment

/**
 * Lets the user pick which of the contact's numbers or addresses a medium is sent to.
 */
class ContactActionPicker : DialogFragment() {
    /**
     * Set in onAttach and cleared in onDetach, so a tap after detaching reaches no one.
     */
    private var callback: ActionCallback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the callback fails at once on attach.
        callback = context as? ActionCallback ?:
                throw RuntimeException("$context must implement ContactActionPicker.ActionCallback")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The medium is stored by its enum name and read back with valueOf.
        val medium = MessageMedium.valueOf(arguments!!.getString("medium"))
        val items = arguments!!.getStringArrayList("items")!!
        return AlertDialog.Builder(requireActivity(), R.style.MaterialDialogTheme)
                .setItems(items.toTypedArray()) { _, idx -> callback?.sendMediumMessage(medium, items[idx]) }
                .create()
    }

    override fun onDetach() {
        super.onDetach()
        callback = null
    }

    interface ActionCallback {
        fun sendMediumMessage(medium: MessageMedium, sendTo: String)
    }

    companion object {

        fun show(ctx: FragmentActivity, medium: MessageMedium, items: ArrayList<String>) {
            val picker = ContactActionPicker()
            picker.arguments = Bundle().apply {
                putString("medium", medium.name)
                putStringArrayList("items", items)
            }
            // The class's simple name is the fragment tag.
            picker.showDialogFragment(ctx, ContactActionPicker::class.java.simpleName)
        }
    }
}
