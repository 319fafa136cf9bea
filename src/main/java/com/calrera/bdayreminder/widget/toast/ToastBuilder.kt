/*
 * Makes short toasts tinted by kind: each public method passes its colour to make, which tints the
 * toast's standard background.
 */
package com.calrera.bdayreminder.widget.toast

import android.content.Context
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.widget.Toast
import com.calrera.bdayreminder.R

/**
 * Toasts whose background colour tells an error, an information, a warning and a success apart.
 */
object ToastBuilder {
    fun error(context: Context, message: String) = make(context, message, R.color.toast_error)

    fun info(context: Context, message: String) = make(context, message, R.color.toast_info)

    fun warning(context: Context, message: String) = make(context, message, R.color.toast_warning)

    fun success(context: Context, message: String) = make(context, message, R.color.toast_success)

    private fun make(context: Context, message: String, colorRes: Int): Toast {
        val toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
        // SRC_IN keeps the background's shape and replaces its colour; a toast without a view or
        // background is returned untinted.
        toast.view?.background?.setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN)
        return toast
    }
}
