/*
 * Shows a dialog whose one button sends the user to the store listing, for hosts that implement
 * HigherRatingCallback; attaching to any other context throws. Pressing the button clears
 * askLater, opens the listing through RatingPrompt, tells the host and dismisses. When the view is
 * torn down, the rating is postponed only if askLater is still set.
 */
package com.calrera.bdayreminder.widget.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.logWarning
import com.calrera.bdayreminder.calendar.showDialogFragment

class HigherRatingDialog: DialogFragment(), DialogInterface.OnClickListener{
    interface HigherRatingCallback {

        fun onRateStore()
    }
    private var callback: HigherRatingCallback? = null
    /**
     * Read by remindLater during onDestroyView; only the positive button sets it to false.
     */
    private var askLater = true

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        if (context is HigherRatingCallback) {
            this.callback = context
        }
        else {
            // A null context also ends up here, since null is not a HigherRatingCallback.
            throw RuntimeException(context.toString() +
                    " must implement HigherRatingDialog.Callback")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder =
            AlertDialog.Builder(activity!!, R.style.MaterialDialogTheme)
        builder.setView(R.layout.dialog_higher_rating)
        builder.setPositiveButton(R.string.rate_store, this)
        return builder.create()
    }

    override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
    ): View? {
        // The dialog already exists here because onCreateDialog runs before onCreateView; the back
        // key can still cancel it.
        dialog.setCanceledOnTouchOutside(false)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        remindLater()
    }

    override fun onDetach() {
        super.onDetach()
        // With callback null, notifyRateStore skips the host call.
        callback = null
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                // Cleared before notifyRateStore dismisses, so the following onDestroyView skips
                // postponing.
                askLater = false
                RatingPrompt.instance.openStoreListing(context)
                notifyRateStore()
            }
        }
    }
    private fun remindLater() {
        if (askLater) {
            logWarning("Ask for rating later")
            RatingPrompt.instance.postponeRating(context)
        }
    }

    private fun notifyRateStore() {
        callback?.onRateStore()
        dismiss()
    }

    companion object {
        /**
         * Show the rating dialog.

         */
        fun show(ctx: FragmentActivity) {
            // Tagged with the class's simple name.
            HigherRatingDialog().showDialogFragment(ctx, HigherRatingDialog::class.java.simpleName)
        }
    }
}
