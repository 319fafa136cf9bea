package com.calrera.bdayreminder.ui.widget

import android.graphics.drawable.Drawable

/**
 * One row of the home-screen widget.
 */
data class WidgetEvent(
    val name: String,
    val personName: String,
    val dateText: String,
    val daysLeft: Int,
    val zodiacSign: String?,
    val icon: Drawable
)
