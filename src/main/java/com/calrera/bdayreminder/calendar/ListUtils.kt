/*
 * Tells whether a list holds two or more elements; an empty or one-item list gives false.
 */
package com.calrera.bdayreminder.calendar

fun <T> List<T>.hasMultiple(): Boolean {
    return this.size > 1
}
