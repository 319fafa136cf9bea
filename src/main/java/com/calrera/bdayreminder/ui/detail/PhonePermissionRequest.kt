/*
 * Lets the permissions library resume a phone permission request by asking the detail activity for
 * the phone permissions. The activity is held weakly, so proceed does nothing once the activity
 * has been collected.
 */
package com.calrera.bdayreminder.ui.detail

import android.support.v4.app.ActivityCompat
import permissions.dispatcher.PermissionRequest
import java.lang.ref.WeakReference

class PhonePermissionRequest(target: DetailActivity) : PermissionRequest {
    private val activityRef = WeakReference(target)
    override fun proceed() {
        activityRef.get()?.let {
            ActivityCompat.requestPermissions(it, phonePermissions(),
                    phoneRequestCode())
        }
    }
}
