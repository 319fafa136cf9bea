/*
 * Lets the rationale dialog re-ask for the contact permission with the helper's array and code.
 * The weak reference lets the activity be collected, after which proceed does nothing.
 */
package com.calrera.bdayreminder.ui.login

import android.support.v4.app.ActivityCompat
import permissions.dispatcher.PermissionRequest
import java.lang.ref.WeakReference

internal class ContactPermissionRequest(target: LoginActivity) : PermissionRequest {

    private val activityRef = WeakReference(target)

    override fun proceed() {
        val weakReference = activityRef.get()
        if (weakReference != null) {
            ActivityCompat.requestPermissions(weakReference, ContactPermissionHelper.permissions, ContactPermissionHelper.requestCode)
        }
    }

    override fun cancel() {
    }
}
