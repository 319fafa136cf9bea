package com.calrera.bdayreminder.ui.detail

import com.calrera.bdayreminder.model2.EventEntry

/**
 * What the detail screen shows: the event with its contact attached, the contact's other events as
 * text, and the apps offered to contact the person.
 */
data class EventDetails(val event: EventEntry,
                        val otherEvents: List<String>,
                        val shareApps: List<AppInfo>)
