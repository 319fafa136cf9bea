/*
 * Requests the contacts read permission for EventListActivity and starts the phone sync once the
 * permission is granted.
 */
package com.calrera.bdayreminder.ui.event

import android.support.v4.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

internal val permissions = arrayOf("android.permission.READ_CONTACTS")
internal var permissionRequestCode = 6

fun EventListActivity.requestContactsPermission() {
    // If the permission is already granted, the sync starts at once. If a rationale is due,
    // control goes to the overload that takes a WeakActivityCallback. Otherwise the system prompt
    // runs with permissionRequestCode.
    if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
        startPhoneSync()
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, *permissions)) {
        requestContactsPermission(WeakActivityCallback(this))
    } else {
        ActivityCompat.requestPermissions(this, permissions, permissionRequestCode)
    }
}

fun EventListActivity.handlePermissionResult(requestCode: Int, grantResults: IntArray) {
    if (requestCode == permissionRequestCode) {
        if (PermissionUtils.verifyPermissions(*grantResults)) {
            startPhoneSync()
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *permissions)) {
            onContactPermissionDeniedInternal()
        }
    }
}
