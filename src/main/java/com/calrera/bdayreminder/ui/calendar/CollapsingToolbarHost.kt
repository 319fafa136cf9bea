/*
 * Lets a screen that hosts a collapsing toolbar switch off its scroll-driven collapsing.
 */
package com.calrera.bdayreminder.ui.calendar

import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout

interface CollapsingToolbarHost {
  fun getCollapsingToolbar(): CollapsingToolbarLayout

  fun disableScrollFlags() {
    val layoutParams = getCollapsingToolbar().layoutParams as AppBarLayout.LayoutParams
    layoutParams.setScrollFlags(0)
    // Reassigning the params makes the layout apply the cleared flags.
    getCollapsingToolbar().layoutParams = layoutParams
  }
}
