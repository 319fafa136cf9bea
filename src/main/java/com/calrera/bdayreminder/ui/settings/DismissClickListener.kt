/*
 * A stateless shared button callback that only dismisses the dialog it was clicked in.
 */
package com.calrera.bdayreminder.ui.settings

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

internal object DismissClickListener : MaterialDialog.SingleButtonCallback {

    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
    }
}
