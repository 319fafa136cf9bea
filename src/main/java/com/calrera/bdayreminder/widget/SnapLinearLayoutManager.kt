/*
 * Makes smooth scrolling to a position end with the target item aligned to the list's top edge,
 * rather than stopping once it is merely visible.
 */
package com.calrera.bdayreminder.widget

import android.content.Context
import android.graphics.PointF
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView

class SnapLinearLayoutManager(private val ctx: Context) : LinearLayoutManager(ctx) {

    override fun smoothScrollToPosition(view: RecyclerView?,
                                    state: RecyclerView.State?, position: Int) {

        val smoothScroller = object : LinearSmoothScroller(ctx) {

            //This controls the direction in which smoothScroll looks
            //for your view
            override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                return this@SnapLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
            }

            override fun getVerticalSnapPreference(): Int {
                // SNAP_TO_START lines up the target's top with the list's top; the default
                // preference scrolls only as far as needed to show the item.
                return LinearSmoothScroller.SNAP_TO_START
            }
        }

        // The target has to be set before startSmoothScroll, which begins moving toward it right
        // away.
        smoothScroller.setTargetPosition(position)
        startSmoothScroll(smoothScroller)
    }
}
