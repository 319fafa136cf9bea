/*
 * Lets the permissions library resume an SMS permission request by asking the detail activity for
 * the SMS permissions. The activity is held weakly, so proceed does nothing once the activity has
 * been collected.
 */
package com.calrera.bdayreminder.ui.detail

import android.support.v4.app.ActivityCompat
import permissions.dispatcher.PermissionRequest
import java.lang.ref.WeakReference

class SmsPermissionRequest(target: DetailActivity) : PermissionRequest {
    private val activityRef = WeakReference(target)
    override fun proceed() {
        activityRef.get()?.let {
            ActivityCompat.requestPermissions(it, smsPermissions(),
                    smsRequestCode())
        }
    }
}
