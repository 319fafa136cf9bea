/*
 * Describes a messaging app option: its medium category, its package, and an icon given as a
 * drawable or a resource.
 */
package com.calrera.bdayreminder.ui.detail

import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes

data class AppInfo (
    var category: MessageMedium = MessageMedium.OTHER,
    val packageName: String? = null,
    val icon: Drawable? = null,
    @DrawableRes val iconRes: Int = 0
)
