/*
 * Holds EventListActivity weakly so a pending permission request does not keep it alive; proceed
 * requests permissions only if the activity still exists, and otherwise does nothing.
 */
package com.calrera.bdayreminder.ui.event

import java.lang.ref.WeakReference

class WeakActivityCallback(target: EventListActivity) : permissions.dispatcher.PermissionRequest {

    private val targetRef: WeakReference<EventListActivity> = WeakReference(target)

    override fun proceed() {
        targetRef.get()?.let { target ->
            android.support.v4.app.ActivityCompat.requestPermissions(target, permissions, permissionRequestCode)
        }
    }
}
