/*
 * Runs the READ_CONTACTS permission flow for LoginActivity. A request either starts the phone sync
 * at once, shows a rationale whose proceed re-asks, or asks the system directly. The answer
 * returns through onContactPermissionResult, which matches the shared requestCode and starts the
 * sync on a grant.
 */
package com.calrera.bdayreminder.ui.login

import android.Manifest
import android.support.v4.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

internal object ContactPermissionHelper {

    var requestCode = 7
        private set

    val permissions: Array<String> = arrayOf(Manifest.permission.READ_CONTACTS)

    fun requestContactPermission(loginActivity: LoginActivity) {
        if (PermissionUtils.hasSelfPermissions(loginActivity,
                        *permissions)) {
            loginActivity.startPhoneSync()
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(loginActivity, *permissions)) {
            loginActivity.showContactRationale(ContactPermissionRequest(loginActivity))
        } else {
            ActivityCompat.requestPermissions(loginActivity, permissions,
                    requestCode)
        }
    }

    fun onContactPermissionResult(loginActivity: LoginActivity, requestCodeResult: Int, grantResults: IntArray) {
        if (requestCodeResult == requestCode) {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                loginActivity.startPhoneSync()
            } else {
                // A denial with no rationale left means the user chose not to be asked again, so
                // only the settings dialog remains.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(loginActivity,
                                *permissions)) {
                    loginActivity.showContactSettingsDialog()
                }
            }
        }
    }
}
