/*
 * Shows a dialog fragment under the given tag, using the activity's support fragment manager.
 */
package com.calrera.bdayreminder.calendar

import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity

fun DialogFragment.showDialogFragment(ctx: FragmentActivity, tag: String) {
    show(ctx.supportFragmentManager, tag)
}
