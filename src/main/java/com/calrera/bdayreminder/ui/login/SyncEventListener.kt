/*
 * Nests ActivityResultListener, giving RangeChangeListener's onRangeChanged an empty default
 * implementation.
 */
package com.calrera.bdayreminder.ui.login

import com.calrera.bdayreminder.base.RangeChangeListener

internal interface SyncEventListener {
    interface ActivityResultListener : RangeChangeListener<Any> {
        override fun onRangeChanged(resId: Int, type: Int) {
        }
    }
}
