/*
 * Shows a dialog asking the user to write a review, for hosts that implement LowerRatingCallback;
 * attaching to anything else throws a RuntimeException. The positive button marks the prompt as
 * handled, opens the store listing through RatingPrompt, calls onWriteReview and dismisses. Any
 * other way out, such as the back key, leaves askLater true, so onDestroyView asks RatingPrompt to
 * postpone the prompt.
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

class LowerRatingDialog: DialogFragment(), DialogInterface.OnClickListener{
    private var callback: LowerRatingCallback? = null
    /**
     * True until the write-review button is pressed; remindLater checks it after the view is
     * destroyed.
     */
    private var askLater = true
    override fun onAttach(context: Context?) {
        super.onAttach(context)

        if (context is LowerRatingCallback) {
            this.callback = context
        }
        else {
            throw RuntimeException(context.toString() +
                    " must implement LowerRatingDialog.Callback")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder =
            AlertDialog.Builder(activity!!, R.style.MaterialDialogTheme)
        builder.setView(R.layout.dialog_lower_rating)
        builder.setPositiveButton(R.string.write_review, this)
        return builder.create()
    }

    override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
    ): View? {
        // Touches outside the window no longer close it, though the back key still cancels it; the
        // dialog is non-null here because onCreateDialog runs before onCreateView.
        dialog.setCanceledOnTouchOutside(false)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        remindLater()
    }

    override fun onDetach() {
        super.onDetach()
        // Dropped so the detached host is neither kept nor called.
        callback = null
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                // Must be false before notifyWriteReview calls dismiss, or teardown would postpone
                // a prompt the user already acted on.
                this.askLater = false
                RatingPrompt.instance.openStoreListing(context)
                notifyWriteReview()
            }
        }
    }
    private fun remindLater() {
        if (this.askLater) {
            logWarning("Ask for rating later")
            RatingPrompt.instance.postponeRating(context)
        }
    }

    private fun notifyWriteReview() {
        callback?.onWriteReview()
        dismiss()
    }
    companion object {
        fun show(ctx: FragmentActivity) {
            LowerRatingDialog().showDialogFragment(ctx, LowerRatingDialog::class.java.simpleName)
        }
    }

    interface LowerRatingCallback {

        /** Callback invoked when user wants to write review.
         * You shall request him to write review.
         */
        fun onWriteReview()
    }
}
