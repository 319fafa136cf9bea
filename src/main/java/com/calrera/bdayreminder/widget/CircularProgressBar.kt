package com.calrera.bdayreminder.widget

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.widget.ProgressBar
import com.calrera.bdayreminder.R

/**
 * A determinate progress bar drawn as a ring: the arc covers the share of max that progress has
 * reached.
 */
class CircularProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : ProgressBar(context, attrs, 0, android.R.style.Widget_ProgressBar_Horizontal) {

    /**
     * The horizontal style makes the bar determinate. This drawable replaces the straight bar with
     * the ring that progress fills.
     */
    init {
        progressDrawable = ContextCompat.getDrawable(context, R.drawable.circular_progress)
    }
}
