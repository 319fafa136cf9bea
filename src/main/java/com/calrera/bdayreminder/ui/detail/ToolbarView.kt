/*
 * Gives any implementer that has a Toolbar and a CollapsingToolbarLayout default helpers for the
 * title, menu, scroll behavior and up navigation.
 */
package com.calrera.bdayreminder.ui.detail

import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.v7.graphics.drawable.DrawerArrowDrawable
import android.support.v7.widget.Toolbar
import com.calrera.bdayreminder.R

interface ToolbarView {
    val toolbar: Toolbar

    val collapseLayout: CollapsingToolbarLayout

    fun setToolbarTitle(value: String) {
        toolbar.setTitle(value)
    }

    fun setMenuListener(itemClick: (Int) -> Boolean) {
        toolbar.inflateMenu(R.menu.activity_detail_menu)
        // Passes only the item id on, so callers match on menu ids from activity_detail_menu.
        toolbar.setOnMenuItemClickListener { itemClick(it.itemId) }
    }

    fun setScrollFlags() {
        val layoutParams = collapseLayout.layoutParams as AppBarLayout.LayoutParams
        // Zero removes every scroll flag, so the collapsing layout stays fixed instead of
        // scrolling away with the content; the params are reassigned so the change takes effect.
        layoutParams.setScrollFlags(0)
        collapseLayout.layoutParams = layoutParams
    }

    fun setNavigationUpListener(up: () -> Unit) {
        toolbar.navigationIcon = createBackIcon()

        toolbar.setNavigationOnClickListener { up() }
    }

    private fun createBackIcon(): DrawerArrowDrawable {
        val backIcon = DrawerArrowDrawable(toolbar.context)
        // Progress 1.0 draws the drawer icon fully turned into a back arrow.
        backIcon.setProgress(1.0f)
        return backIcon
    }
}
