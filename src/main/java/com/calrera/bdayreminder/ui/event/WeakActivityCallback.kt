package com.calrera.bdayreminder.ui.event

import java.lang.ref.WeakReference

/**
 * Holds the activity weakly so a pending callback does not keep a destroyed activity alive.
 */
class WeakActivityCallback(target: EventListActivity) : b.a.a_2 {

    private val targetRef: WeakReference<EventListActivity> = WeakReference(target)

    override fun a() {
        // If the activity has already been collected, the callback does nothing.
        targetRef.get()?.let { target ->
            android.support.v4.app.a_2.a(target, permissions, permissionRequestCode)
        }
    }
}
