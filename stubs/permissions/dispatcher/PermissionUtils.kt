// Stand-in for PermissionsDispatcher 3.x's PermissionUtils, which the registry does not serve.
// The three checks the hand-written dispatchers call, done with the support library's permission APIs.
package permissions.dispatcher

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.PermissionChecker

object PermissionUtils {

    /** True when every result is PERMISSION_GRANTED; an empty array (an interrupted request) is false. */
    @JvmStatic
    fun verifyPermissions(vararg grantResults: Int): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    /** True when the app already holds every one of [permissions]. */
    @JvmStatic
    fun hasSelfPermissions(context: Context, vararg permissions: String): Boolean =
        permissions.all { hasSelfPermission(context, it) }

    /** True when the system advises a rationale for at least one of [permissions]. */
    @JvmStatic
    fun shouldShowRequestPermissionRationale(activity: Activity, vararg permissions: String): Boolean =
        permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    /**
     * Every permission is checked as given, while PermissionsDispatcher first skips those newer
     * than the device's SDK.
     */
    private fun hasSelfPermission(context: Context, permission: String): Boolean = try {
        PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED
    } catch (e: RuntimeException) {
        false
    }
}
