package com.calrera.bdayreminder.ui.newevent

import android.content.Context
import android.support.v4.app.ActivityCompat
import b.a.b_2

/**
 * The request codes tell the two prompts apart in onRequestPermissionsResult, so they must stay
 * distinct.
 */
private val RC_SDCARD_PERM = 2
private val SDCARD_PERM = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")

private val RC_CONTACTS_PERM = 3
private val READ_CONTACTS_PERM = arrayOf("android.permission.READ_CONTACTS")

/**
 * When the b_2.a check passes, no prompt is shown and the follow-up runs at once. Otherwise the
 * result arrives with RC_SDCARD_PERM.
 */
internal fun CreateEventActivity.requestStoragePermission() {
    if (b_2.a(this as Context, *SDCARD_PERM)) {
        requestGalleryPermission()
    } else {
        ActivityCompat.requestPermissions(this, SDCARD_PERM, RC_SDCARD_PERM)
    }
}

internal fun CreateEventActivity.requestContactsPermission() {
    if (b_2.a(this as Context, *READ_CONTACTS_PERM)) {
        requestContactPermission()
    } else {
        ActivityCompat.requestPermissions(this, READ_CONTACTS_PERM, RC_CONTACTS_PERM)
    }
}

internal fun CreateEventActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        RC_SDCARD_PERM -> {
            // Did user permit access to our permission
            if (b_2.a(*grantResults)) {
                requestGalleryPermission()
            } else {
                // After a refusal, the denial message appears only if the b_2.a check on the same
                // permissions also fails.
                if (!b_2.a(this, *SDCARD_PERM)) {
                    showGalleryDenied()
                }
            }
        }
        RC_CONTACTS_PERM -> {
            // Did user permit access to our permissions
            if (b_2.a(*grantResults)) {
                requestContactPermission()
            } else {
                if (!b_2.a(this, *READ_CONTACTS_PERM)) {
                    showContactDenied()
                }
            }
        }
    }
}
