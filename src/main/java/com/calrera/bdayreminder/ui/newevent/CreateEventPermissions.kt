package com.calrera.bdayreminder.ui.newevent

import android.support.v4.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

/**
 * The request codes tell the two prompts apart in onRequestPermissionsResult, so they must stay
 * distinct.
 */
private val RC_SDCARD_PERM = 2
private val SDCARD_PERM = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")

private val RC_CONTACTS_PERM = 3
private val READ_CONTACTS_PERM = arrayOf("android.permission.READ_CONTACTS")

/**
 * When the app already holds the permissions, no prompt is shown and the follow-up runs at once.
 * Otherwise the result arrives with RC_SDCARD_PERM.
 */
internal fun CreateEventActivity.requestStoragePermission() {
    if (PermissionUtils.hasSelfPermissions(this, *SDCARD_PERM)) {
        requestGalleryPermission()
    } else {
        ActivityCompat.requestPermissions(this, SDCARD_PERM, RC_SDCARD_PERM)
    }
}

internal fun CreateEventActivity.requestContactsPermission() {
    if (PermissionUtils.hasSelfPermissions(this, *READ_CONTACTS_PERM)) {
        requestContactPermission()
    } else {
        ActivityCompat.requestPermissions(this, READ_CONTACTS_PERM, RC_CONTACTS_PERM)
    }
}

internal fun CreateEventActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        RC_SDCARD_PERM -> {
            // Did user permit access to our permission
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                requestGalleryPermission()
            } else {
                // After a refusal, the denial message appears only when the system would no longer
                // show a rationale, i.e. the user chose "never ask again".
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *SDCARD_PERM)) {
                    showGalleryNeverAskAgain()
                }
            }
        }
        RC_CONTACTS_PERM -> {
            // Did user permit access to our permissions
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                requestContactPermission()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *READ_CONTACTS_PERM)) {
                    showContactNeverAskAgain()
                }
            }
        }
    }
}
