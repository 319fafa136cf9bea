/*
 * Offers a list of canned greetings for an event, chosen by the type argument, and reports the
 * user's choice to the hosting activity through Callback. show packs the recipient, the medium's
 * enum name and the event type into the fragment arguments. onCreate loads the matching string
 * array into mMessages, and onCreateDialog builds the list from the same array resource, so list
 * indexes line up with mMessages. Picking an item sends its text, while the positive button asks
 * the host to let the user write their own; both then dismiss the dialog.
 */
package com.calrera.bdayreminder.ui.detail

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getStringArrayRes
import com.calrera.bdayreminder.calendar.showDialogFragment

class MessageDialog : DialogFragment() {
    private var callback: Callback? = null
    private lateinit var mMessages: List<String>

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast at attach if the host activity does not implement Callback, rather than
        // silently dropping choices later.
        callback = context as? Callback ?:
                throw RuntimeException("$context must implement MessageDialog.Callback")
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Relies on show having set the arguments, so a dialog created any other way fails here on
        // the !!.
        val eventType = arguments!!["type"] as Int
        mMessages = requireContext().getStringArrayRes(getMessageArrayRes(eventType))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val eventType = arguments!!["type"] as Int
        val sendTo = arguments!!["send_to"] as String
        val medium = MessageMedium.valueOf(arguments!!["medium"] as String)

        return AlertDialog.Builder(requireActivity(), R.style.MaterialDialogTheme)
                .setTitle(R.string.select_message)
                .setItems(getMessageArrayRes(eventType)) { _: DialogInterface, idx: Int ->
                    sendSelectedMessage(idx, sendTo, medium)
                }
                .setPositiveButton(R.string.write_message) { _, _ -> sendCustomMessage(sendTo, medium) }
                .create()
                .apply { listView.dividerHeight = 20 }
    }

    private fun sendSelectedMessage(it: Int,
                                    sendTo: String,
                                    medium: MessageMedium) {
        val message = mMessages[it]
        callback?.onMessageChosenWithText(message, sendTo, medium)
        dismiss()
    }

    private fun sendCustomMessage(sendTo: String, medium: MessageMedium) {
        callback?.onMessageChosen(sendTo, medium)
        dismiss()
    }

    private fun getMessageArrayRes(type: Int): Int {
        // Type 3 selects the birthday messages; every other value, including unknown ones, falls
        // back to the anniversary messages.
        return when (type) {
            3 -> R.array.arr_birthday_messages
            else -> R.array.arr_anniversary_messages
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that a click arriving after detach does nothing instead of reaching a
        // detached activity.
        callback = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface Callback {
        fun onMessageChosen(send_to: String, medium: MessageMedium)

        fun onMessageChosenWithText(message: String,
                                    sendTo: String,
                                    medium: MessageMedium)
    }

    companion object {

        fun show(ctx: FragmentActivity,
                 sendTo: String,
                 medium: MessageMedium,
                 type: Int) {
            val messageDialog: DialogFragment = MessageDialog()
            val bundle = Bundle()
            bundle.putString("send_to", sendTo)
            bundle.putString("medium", medium.name)
            bundle.putInt("type", type)
            messageDialog.arguments = bundle
            messageDialog.showDialogFragment(ctx, MessageDialog::class.java.simpleName)
        }
    }
}
