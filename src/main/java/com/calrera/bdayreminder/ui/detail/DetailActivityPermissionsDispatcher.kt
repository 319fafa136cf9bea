/*
 * Guards DetailActivity's call and SMS actions behind runtime permissions. Each click does one of
 * three things: it runs the action when the permission is already held, hands a request object to
 * the activity so it can show a rationale, or asks the system directly. The system's answer comes
 * back through onRequestPermissionsResult, where the request code picks which action runs or which
 * denial is reported.
 */
package com.calrera.bdayreminder.ui.detail

import android.support.v4.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private val PERMISSION_ONPHONECLICKED = arrayOf("android.permission.CALL_PHONE")
/**
 * The two request codes must differ, since the result handler tells the flows apart by them alone.
 */
private const val REQUEST_ONPHONECLICKED = 0

// The SMS flow's rationale request is SmsPermissionRequest.
private val PERMISSION_ONSMSCLICKED = arrayOf("android.permission.SEND_SMS")
private const val REQUEST_ONSMSCLICKED = 1

/**
 * Give other code the permission arrays and codes without exposing the private constants.
 */
fun phonePermissions(): Array<String> = PERMISSION_ONPHONECLICKED

fun phoneRequestCode(): Int = REQUEST_ONPHONECLICKED

fun smsPermissions(): Array<String> = PERMISSION_ONSMSCLICKED

fun smsRequestCode(): Int = REQUEST_ONSMSCLICKED

object DetailActivityPermissionsDispatcher {

    fun onPhoneClickedWithPermissionCheck(target: DetailActivity) {
        // With permission already held, the call starts without asking.
        if (PermissionUtils.hasSelfPermissions(target, *PERMISSION_ONPHONECLICKED)) {
            target.onPhoneClicked()
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, *PERMISSION_ONPHONECLICKED)) {
            // The rationale shows after an earlier denial; the activity explains and then goes on
            // through the request object.
            target.requestPhonePermission(PhonePermissionRequest(target))
        } else {
            // First request, or one where no rationale is due: the system dialog asks, and the
            // answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(target, PERMISSION_ONPHONECLICKED, REQUEST_ONPHONECLICKED)
        }
    }

    fun onSmsClickedWithPermissionCheck(target: DetailActivity) {
        if (PermissionUtils.hasSelfPermissions(target, *PERMISSION_ONSMSCLICKED)) {
            target.onSmsClicked()
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, *PERMISSION_ONSMSCLICKED)) {
            target.requestSmsPermission(SmsPermissionRequest(target))
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ONSMSCLICKED, REQUEST_ONSMSCLICKED)
        }
    }

    fun onRequestPermissionsResult(target: DetailActivity, requestCode: Int, grantResults: IntArray) {
        // Request codes other than these two are ignored.
        when (requestCode) {
            REQUEST_ONPHONECLICKED -> {
                if (PermissionUtils.verifyPermissions(*grantResults)) {
                    target.onPhoneClicked()
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, *PERMISSION_ONPHONECLICKED)) {
                    target.onPhonePermissionDenied()
                }
            }
            REQUEST_ONSMSCLICKED -> {
                if (PermissionUtils.verifyPermissions(*grantResults)) {
                    target.onSmsClicked()
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, *PERMISSION_ONSMSCLICKED)) {
                    target.onSmsPermissionDenied()
                }
            }
        }
    }
}
