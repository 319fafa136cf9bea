package com.calrera.bdayreminder.ui.detail

import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.v7.graphics.drawable.DrawerArrowDrawable
import android.support.v7.widget.Toolbar
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getContext

interface ToolbarView {
    fun finishWithOk(): Toolbar

    fun getCollapsingToolbar(): CollapsingToolbarLayout

    fun setTitle2(value: String) {
        finishWithOk().setTitle(value)
    }

    fun setMenuListener(itemClick: (Int) -> Boolean) {
        // Each call inflates the menu again, so it should run once per toolbar or items repeat.
        finishWithOk().a(R.menu.activity_detail_menu)
        finishWithOk().setOnMenuItemClickListener { itemClick(it.itemId) }
    }

    /**
     * Passing zero clears every scroll flag, so the collapsing toolbar stays fixed instead of
     * scrolling away.
     */
    fun setScrollFlags() {
        val layoutParams = getCollapsingToolbar().layoutParams as AppBarLayout.LayoutParams
        layoutParams.a(0)
        getCollapsingToolbar().layoutParams = layoutParams
    }

    fun setNavigationUpListener(up: () -> Unit) {
        finishWithOk().navigationIcon = createBackIcon()

        finishWithOk().setNavigationOnClickListener { up() }
    }

    private fun createBackIcon(): DrawerArrowDrawable {
        val backIcon = DrawerArrowDrawable(getContext(finishWithOk()))
        // Progress 1.0 draws the drawer icon fully as an arrow, which serves as the back icon.
        backIcon.c(1.0f)
        return backIcon
    }
}
