/*
 * Adapts a plain Kotlin lambda into a MaterialDialog button callback, running it on a click no
 * matter which button fired.
 */
package com.calrera.bdayreminder.ui.settings

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

internal class ConfirmClickListener(private val onConfirm: () -> Unit) : MaterialDialog.SingleButtonCallback {

    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        onConfirm()
    }
}
