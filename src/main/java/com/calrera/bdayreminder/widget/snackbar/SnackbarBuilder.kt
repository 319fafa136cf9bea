/*
 * Fluent builder for a Snackbar on an activity's content view: each setter stores one option and
 * returns the builder, and build reads all of them at once. with must come before build, or the !!
 * throws. A non-zero text resource wins over a plain string.
 */
package com.calrera.bdayreminder.widget.snackbar

import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.calrera.bdayreminder.R

/**
 * Builds a Snackbar on an activity's content view: normal or accent background, at the bottom or the
 * top of the screen.
 */
class SnackbarBuilder private constructor() {
    private var activity: AppCompatActivity? = null
    private var text: CharSequence = ""
    private var textRes = 0
    private var duration = Snackbar.LENGTH_LONG
    /**
     * actionNormal restores this colour after accent.
     */
    private var colorRes = R.color.snackbar_normal
    private var gravity = Gravity.BOTTOM

    fun with(activity: AppCompatActivity) = apply { this.activity = activity }

    fun text(textRes: Int) = apply { this.textRes = textRes }

    fun text(text: String) = apply { this.text = text }

    fun duration(duration: Int) = apply { this.duration = duration }

    fun actionNormal() = apply { colorRes = R.color.snackbar_normal }

    fun accent() = apply { colorRes = R.color.colorAccent }

    fun gravity() = apply { gravity = Gravity.TOP }

    /**
     * ORs a side into the current gravity: after gravity() it gives TOP|side, and on its own it
     * gives BOTTOM|side.
     */
    fun gravitySide(side: Int) = apply { gravity = gravity or side }

    fun build(): Snackbar {
        val activity = activity!!
        val parent = activity.findViewById<View>(android.R.id.content)
        val snackbar = Snackbar.make(parent, if (textRes != 0) activity.getString(textRes) else text, duration)
        snackbar.view.setBackgroundColor(ContextCompat.getColor(activity, colorRes))
        // Only these two parent layouts have a gravity to set; under any other parent the Snackbar
        // keeps its default place.
        when (val params = snackbar.view.layoutParams) {
            is CoordinatorLayout.LayoutParams -> params.gravity = gravity
            is FrameLayout.LayoutParams -> params.gravity = gravity
        }
        return snackbar
    }

    fun show() = build().show()

    companion object {
        fun get() = SnackbarBuilder()
    }
}
