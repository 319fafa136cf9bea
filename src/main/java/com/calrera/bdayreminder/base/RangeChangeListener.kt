package com.calrera.bdayreminder.base

interface RangeChangeListener<T> {
    /**
     * Receives the new start and end of a range.
     */
    fun onRangeChanged(newStart: Int, newEnd: Int)
}
