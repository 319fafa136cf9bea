package com.calrera.bdayreminder.helpers

/**
 * Attribute names attached to tracked events.
 */
enum class EventCategory(val displayName: String) {
    /**
     * displayName is the attribute key sent with events, so renaming it changes the attribute key.
     */
    ACTIVITY("Activity")
}
