/*
 * Sort modes for the event list; EventListPresenter maps each to a diff calculation.
 */
package com.calrera.bdayreminder.ui.event

enum class SortOrder {
    DAYS_LEFT, NAME, BIRTHDAY
}
