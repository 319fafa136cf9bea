/*
 * Actions the event context menu reports back through its callback.
 */
package com.calrera.bdayreminder.ui.event

enum class EventAction {
  DELETE,
  EDIT,
  MERGE
}
