/*
 * Gates the settings activity's backup and restore actions on storage access. Each request either
 * calls the matching granted callback at once or asks the system, and handlePermissionResult
 * routes the answer back by request code. Both actions ask for the same read and write pair, and
 * only the codes 0 and 1 tell them apart.
 */
package com.calrera.bdayreminder.ui.settings

import android.Manifest
import android.support.v4.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

/**
 * Storage permission helpers for the backup and restore actions of the settings screen.
 */


private const val backupRequestCode = 0
private val backupPermissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE)

private var restoreRequestCode = 1
private val restorePermissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE)

fun AlfredSettingsActivity.requestBackupPermissions() {
    if (PermissionUtils.hasSelfPermissions(this, *backupPermissions)) {
        // The permissions are already granted, so the action goes ahead with no system dialog and
        // no later result callback.
        onBackupPermissionsGranted()
    } else {
        ActivityCompat.requestPermissions(this, backupPermissions, backupRequestCode)
    }
}

fun AlfredSettingsActivity.requestRestorePermissions() {
    if (PermissionUtils.hasSelfPermissions(this, *restorePermissions)) {
        onRestorePermissionsGranted()
    } else {
        ActivityCompat.requestPermissions(this, restorePermissions, restoreRequestCode)
    }
}


fun AlfredSettingsActivity.handlePermissionResult(requestCode: Int, grantResults: IntArray) {
    // Must be fed from the activity's permission result callback; any code other than the two
    // above is ignored.
    if (requestCode == backupRequestCode) {
        // Backup permissions
        if (PermissionUtils.verifyPermissions(*grantResults)) {
            onBackupPermissionsGranted()
        } else {
            // If a rationale may still be shown, the user only declined this time, and the method
            // returns without calling anything.
            if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *backupPermissions)) {
                // Permission is permanently disabled, show a message to the user.
                onPermissionsDenied()
            }
        }
    } else if (requestCode == restoreRequestCode) {
        // Restore permissions
        if (PermissionUtils.verifyPermissions(*grantResults)) {
            onRestorePermissionsGranted()
        } else {
            if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *restorePermissions)) {
                // Permission is permanently disabled, show a message to the user.
                onPermissionsDenied()
            }
        }
    }
}
