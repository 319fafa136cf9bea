package com.calrera.bdayreminder.widget.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.logWarning
import com.calrera.bdayreminder.calendar.showDialogFragment
import com.calrera.bdayreminder.widget.rating.SmileRating
import com.calrera.bdayreminder.widget.snackbar.SnackbarBuilder
import kotlinx.android.synthetic.main.dailog_rating.view.*
import kotlin.properties.Delegates

/**
 * Dialog allowing users to rate the app.
 * Callers MUST call [show] to create and show the dialog.
 *
 */
class AppRatingDialog : DialogFragment(), DialogInterface.OnShowListener {

    interface  AppRatingCallback {

        /** Callback invoked when rating is equal or higher than 4 stars.
         * You might want to request app's rating on Play Store. */
        fun onHighRating()

        /** Callback invoked when rating is lower than 4 stars.
         * You might want to notify the user of this event to improve the rating.
         */
        fun onLowRating()
    }
    private var callback: AppRatingCallback? = null
    private var mRatingBar: SmileRating by Delegates.notNull()
    private var askLater = true

    companion object {
        private val TAG = AppRatingDialog::class.java.simpleName

        /**
         * Show the app rating dialog.
         *
         */
        fun show(ctx: FragmentActivity) {
            AppRatingDialog().showDialogFragment(ctx, TAG)
        }
    }
    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // The hosting activity must implement the callback; any other host fails at attach time
        // instead of on the first rating.
        if (context is AppRatingCallback) {
            this.callback = context
        }
        else {
            throw RuntimeException(context.toString() +
                    " must implement AppRatingDialog.Callback")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder =
            AlertDialog.Builder(activity!!, R.style.MaterialDialogTheme)
        val view =
            LayoutInflater.from(context).inflate(R.layout.dailog_rating, null, false)
        mRatingBar = view.smileyRatingBar
        // -1 leaves no smile selected.
        mRatingBar.setSelectedSmile(-1)
        // A null listener here keeps the button; the real click handler is set in onShow so
        // tapping it does not dismiss the dialog on its own.
        builder.setPositiveButton(R.string.rate_now, null)
        builder.setView(view)
        val dialog = builder.create()
        dialog.setOnShowListener(this)
        return dialog
    }

    override fun onDetach() {
        super.onDetach()
        // Dropped on detach so the fragment holds no reference to a finished activity.
        this.callback = null
    }
    /**
     * Runs on every close, including back press or rotation; unless a rating was submitted, the
     * prompt is postponed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        remindLater()
    }


    /**
     * Replacing the button's listener after show lets an unselected rating show a message while
     * the dialog stays open.
     */
    override fun onShow(dialog: DialogInterface?) {
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            submitRating()
        }
    }

    /** Submits rating and calls either [onHighRating] or [onLowRating]. */
    private fun submitRating() {
        // Zero means no smile has been picked, so nothing is submitted and the dialog remains.
        if (mRatingBar.rating == 0) {
            SnackbarBuilder.get()
                .with(activity as AppCompatActivity)
                .text(R.string.rating_not_selected)
                .build()
                .show()
        } else if (mRatingBar.rating < 4) {
            handleLowRating()
        } else {
            handleHighRating()
        }
    }

    private fun remindLater() {
        if (askLater) {
            logWarning("Ask for rating later")
            RatingPrompt.instance.postponeRating(context)
        }
    }

    /**
     * askLater is cleared before closing so onDestroyView does not also postpone the prompt.
     */
    private fun handleHighRating() {
        askLater = false
        callback?.onHighRating()
        dismiss()
    }
    private fun handleLowRating() {
        askLater = false
        callback?.onLowRating()
        dismiss()
    }
}
