/*
 * Builds the list of ways to reach a person from what the device can handle: dial intents for
 * phone and SMS, installed share targets for WhatsApp, Telegram and Messenger, and the person's
 * stored emails. The returned AppInfo order is fixed: phone and SMS, then chat apps in
 * share-target order, then Messenger, then email. The DeviceInfo companion holds stateless device
 * helpers for API-level checks, cookie clearing, a device summary string and connectivity.
 */
package com.calrera.bdayreminder.helpers

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Build
import android.webkit.CookieManager
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getConnectivityManager
import com.calrera.bdayreminder.calendar.queryShareTargets
import com.calrera.bdayreminder.model2.Person2 as Person
import com.calrera.bdayreminder.ui.detail.AppInfo
import com.calrera.bdayreminder.ui.detail.MessageMedium
import java.util.Locale

class ContactActions(ctx: Context) : ContextWrapper(ctx) {

    private fun queryDialers(): List<ResolveInfo>? {
        return packageManager.queryIntentActivities(Intent(Intent.ACTION_DIAL, null), 0)
    }

    /**
     * Phone and SMS are offered only when some activity answers ACTION_DIAL.
     */
    fun canDial(): Boolean = queryDialers()?.isNotEmpty() ?: false

    fun getContactActions(person: Person): ArrayList<AppInfo> {
        val actions: ArrayList<AppInfo> = ArrayList()
        // Throws if the person has no source, so callers must pass a person with one.
        val source = person.source!!
        if (source.hasPhoneNumbers() && canDial()) {
            actions.add(AppInfo(MessageMedium.PHONE, iconRes = R.drawable.ic_call))
            actions.add(AppInfo(MessageMedium.SMS, iconRes = R.drawable.ic_message))
        }

        // Index 0 marks the Facebook app and index 1 marks Messenger; only Messenger yields an
        // action, and if several packages match, the last one found is kept.
        val hasFacebook = booleanArrayOf(false, false)
        var messenger: AppInfo? = null

        for (share in queryShareTargets()) {
            val packageName = share.activityInfo.applicationInfo.packageName
            val icon = packageManager.getApplicationIcon(share.activityInfo.applicationInfo)
            if (packageName.contains("facebook.katana")) {
                hasFacebook[0] = true
            } else if (packageName.contains("facebook.orca")) {
                hasFacebook[1] = true
                messenger = AppInfo(MessageMedium.MESSENGER, packageName, icon)
            } else if (packageName.contains("whatsapp") && source.hasPhoneNumbers()) {
                actions.add(AppInfo(MessageMedium.WHATSAPP, packageName, icon))
            } else if (packageName.contains("telegram") && source.hasPhoneNumbers()) {
                actions.add(AppInfo(MessageMedium.TELEGRAM, packageName, icon))
            }
        }

        // Messenger is added only for Facebook-sourced people, and because messenger is set only
        // when index 1 is marked, the Facebook app alone adds nothing.
        if (person.fromFacebook && hasFacebook.contains(true)) {
            messenger?.let {
                actions.add(it)
            }
        }

        if (source.hasEmails()) {
            actions.add(AppInfo(MessageMedium.EMAIL, iconRes = R.drawable.ic_mail))
        }

        return actions
    }

    companion object DeviceInfo {
        val isAtLeastKitKat: Boolean
            get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT

        val isAtLeastOreo: Boolean
            get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

        fun clearCookies() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(null)
            } else {
                @Suppress("DEPRECATION")
                CookieManager.getInstance().removeAllCookie()
            }
        }

        /**
         * Ends with two newlines so that text can follow the block directly.
         */
        fun describeDevice(): String {
            return "[Manufacturer: ${Build.MANUFACTURER}, Device: ${Build.DEVICE}, Model: ${Build.MODEL}, " +
                    "Product: ${Build.PRODUCT}, SDK: ${Build.VERSION.SDK_INT}, Locale: " +
                    "${Locale.getDefault().displayLanguage}]\n\n"
        }

        fun isNetworkConnected(ctx: Context): Boolean {
            val connectivityManager = ctx.getConnectivityManager()
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            // Returns false when there is no active network at all; a network that is still
            // connecting counts as connected.
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
        }
    }
}
