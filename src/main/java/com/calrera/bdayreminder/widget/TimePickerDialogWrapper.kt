package com.calrera.bdayreminder.widget

import android.app.Activity
import android.app.TimePickerDialog
import android.content.ContextWrapper
import android.content.DialogInterface
import android.widget.TimePicker
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getHourOfDay
import com.calrera.bdayreminder.calendar.getMinute
import com.calrera.bdayreminder.calendar.getStringRes
import com.calrera.bdayreminder.calendar.newCalendar
import com.calrera.bdayreminder.helpers.ContactActions
import kotlin.properties.Delegates

/**
* Wraps a [TimePickerDialog] and reports the chosen time to a listener.
* @constructor Creates [TimePickerDialog] object.
* @param ctx activity that shows the dialog.
* @param listener on time set callback.
*/
class TimePickerDialogWrapper(ctx: Activity, private val listener: OnTimeChosenListener)
    : ContextWrapper(ctx), TimePickerDialog.OnTimeSetListener, DialogInterface.OnClickListener {
    // Cached result of the Oreo check.
    private val isAndroidOreo by lazy { ContactActions.isAtLeastOreo }
    /**
     * Starts true so a dismissal with neither button pressed is treated as a cancel outside Oreo.
     */
    private var cancelled: Boolean = true
    private var mTimePickerDialog: TimePickerDialog by Delegates.notNull()

    init {
        // The picker opens at the current hour and minute until showAt sets another time.
        val calendar = newCalendar()
        mTimePickerDialog = TimePickerDialog(ctx, this,
            calendar.getHourOfDay(),
            calendar.getMinute(),
            /* is24HourView= */false )

        // The buttons are replaced only here so onClick can record which one was pressed before
        // the dialog handles it.
        if (ContactActions.isAtLeastKitKat) {
            mTimePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getStringRes(R.string.set), this)
            mTimePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getStringRes(android.R.string.cancel), this)
        }
        else {
            // Without the custom buttons there is no click to clear the flag, so it is cleared
            // here and every time set is passed on.
            cancelled = false
        }
    }
    /** Shows picker with given time selected. */
    fun showAt(hourOfDay: Int, minute: Int) {
        // Each showing counts as cancelled again until its set button is pressed.
        if (ContactActions.isAtLeastKitKat) cancelled = true
        mTimePickerDialog.updateTime(hourOfDay, minute)
        mTimePickerDialog.show()
    }

    override fun onTimeSet(picker: TimePicker?, hourOfDay: Int, minute: Int) {
        // Outside Oreo, the time is passed on only when the dialog was not cancelled.
        if (isAndroidOreo || !cancelled) this.listener.onTimeChosen(hourOfDay, minute)
    }

    /**
     * Other button values are ignored and leave the flag unchanged.
     */
    override fun onClick(di: DialogInterface?, which: Int) {
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> {
                cancelled = true
                // The dialog's own handler still runs after the flag is set, so the flag is
                // current when onTimeSet fires.
                this.mTimePickerDialog.onClick(di, which)
            }
            DialogInterface.BUTTON_POSITIVE -> {
                cancelled = false
                this.mTimePickerDialog.onClick(di, which)
            }
        }
    }

    /** OnTimeChosenListener configures interface for receiving chosen times. */
    interface OnTimeChosenListener { fun onTimeChosen(hourOfDay: Int, minute: Int) }
}
