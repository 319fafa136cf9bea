/*
 * A shared, stateless dialog button callback that only dismisses the dialog it is attached to.
 * showSettingsDialog uses it for its negative action.
 */
package com.calrera.bdayreminder.calendar

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

internal object DismissListener : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
    }
}
