/*
 * Iterator backed by a mutable list; pollItem removes from the front and returns null when empty.
 */
package com.calrera.bdayreminder.helpers

interface BackedIterator<T> : Iterator<T> {
    val items: MutableList<T>

    fun hasItems(): Boolean = items.isNotEmpty()

    fun countItems(): Int = items.size

    fun pollItem(): T? = if (items.isEmpty()) null else items.removeAt(0)
}
