package com.calrera.bdayreminder.widget.dialog

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

/**
*
* AppInfo holds the name and version of the application.
* @property appName contains user-facing name of the application as shown to the user.
* @property versionCode is the int version code of the application.
* @property versionName is string representation of version shown to the user.
 */
internal class AppInfo private constructor() {
    /**
     * Fields are set only through create; the private constructor keeps other code from building
     * an empty instance.
     */
    private var appName: String? = null
    private var versionCode: Int = 0
    private var versionName: String? = null


    companion object {

        /**
         * Creates instance of AppInfo using given [context].
         */
        fun create(context: Context): AppInfo {
            val packageManager = context.packageManager
            var appInfo: ApplicationInfo? = null
            var packageInfo: PackageInfo? = null

            try {
                // Both lookups use this app's own package name, so NameNotFoundException is not
                // expected in practice.
                appInfo = packageManager.getApplicationInfo(context.applicationInfo.packageName, 0)
                packageInfo = packageManager.getPackageInfo(context.applicationInfo.packageName, 0)
            } catch (ignored: PackageManager.NameNotFoundException) {
                // Ignored; the infos stay null.
            }

            // If a lookup did fail, packageInfo stays null and the !! below throws, so create
            // never returns a half-filled AppInfo.
            return AppInfo().apply {
                this.appName = packageManager.getApplicationLabel(appInfo).toString()
                this.versionCode = packageInfo!!.versionCode
                this.versionName = packageInfo.versionName
            }
        }
    }
}
