package com.calrera.bdayreminder.base

interface RangeChangeListener<T> {
    /**
     * Receives a message's string resource and its type.
     */
    fun onRangeChanged(resId: Int, type: Int)
}
