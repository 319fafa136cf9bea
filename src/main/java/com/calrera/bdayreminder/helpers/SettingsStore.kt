/*
 * Keeps app settings and signed-in user data in two SharedPreferences files, one for settings and
 * one for user info, plus one in-memory flag. Import toggles are keyed by SyncType.
 * saveFacebookUser and saveGoogleUser write the login data, and getUserInfo later reads it back,
 * giving Facebook priority over Google. createEvent draws label ids from a persisted counter.
 * Preference reads fall back to false or an empty string when nothing has been stored.
 */
package com.calrera.bdayreminder.helpers

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getPreference
import com.calrera.bdayreminder.calendar.getPreferenceByRes
import com.calrera.bdayreminder.calendar.logWarning
import com.calrera.bdayreminder.calendar.setPreference
import com.calrera.bdayreminder.calendar.setPreferenceByRes
import com.calrera.bdayreminder.model2.LabelType
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.sync.SyncType
import kotlin.properties.Delegates

object SettingsStore {
    /**
     * Whether the event list should be reloaded.
     */

    var shouldUpdateList: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        logWarning("Event list should update:$newValue")
    }

    fun isAlarmSet(ctx: Context): Boolean {
        // The key comes from a string resource, so changing that resource's value changes which
        // stored entry is read.
        return ctx.getPreferenceByRes(
            "com.calrera.bdayreminder:PREFERENCE_SETTINGS",
            R.string.key_alarm_set,
            false
        )
    }

    fun setAlarmSet(ctx: Context, alarmSet: Boolean) {
        ctx.setPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_SETTINGS", R.string.key_alarm_set, alarmSet)
    }

    fun getWidgetUpdateAction(context: Context): String {
        // Prefixing the package name ties the action to this app id; for a package p the result is
        // p.APPWIDGET_UPDATE.
        return context.getPackageName() + ".APPWIDGET_UPDATE"
    }

    fun getWidgetScheduledUpdateAction(context: Context): String {
        return context.getPackageName() + ".APPWIDGET_SCHEDULED_UPDATE"
    }


    /** Preferences for setups */
    fun isFacebookImportEnabled(ctx: Context): Boolean {
        return ctx.getPreferenceByRes(
            "com.calrera.bdayreminder:PREFERENCE_USER_INFO",
            R.string.key_import_facebook_contact,
            false
        )
    }

    fun isGoogleImportEnabled(ctx: Context): Boolean {
        return ctx.getPreferenceByRes(
            "com.calrera.bdayreminder:PREFERENCE_USER_INFO",
            R.string.key_import_google_contact,
            false
        )
    }

    fun isPhoneImportEnabled(ctx: Context): Boolean {
        return ctx.getPreferenceByRes(
            "com.calrera.bdayreminder:PREFERENCE_USER_INFO",
            R.string.key_import_phone_contact,
            false
        )
    }

    /**
     * Reads the same keys as the separate is*ImportEnabled getters and setContactImportEnabled.
     */
    fun isContactImportEnabled(ctx: Context, source: SyncType): Boolean {
        // Because the when is a returned expression over the enum, it must cover every SyncType,
        // so adding a new type will not compile until that type is given a key here.
        return when (source) {
            SyncType.PHONE -> ctx.getPreferenceByRes(
                "com.calrera.bdayreminder:PREFERENCE_USER_INFO",
                R.string.key_import_phone_contact,
                false
            )
            SyncType.FACEBOOK -> ctx.getPreferenceByRes(
                "com.calrera.bdayreminder:PREFERENCE_USER_INFO",
                R.string.key_import_facebook_contact,
                false
            )
            SyncType.GOOGLE -> ctx.getPreferenceByRes(
                "com.calrera.bdayreminder:PREFERENCE_USER_INFO",
                R.string.key_import_google_contact,
                false
            )
        }
    }

    fun setContactImportEnabled(ctx: Context, syncType: SyncType, enabled: Boolean) {
        when (syncType) {
            SyncType.GOOGLE -> ctx.setPreferenceByRes(
                "com.calrera.bdayreminder:PREFERENCE_USER_INFO",
                R.string.key_import_google_contact,
                enabled
            )
            SyncType.FACEBOOK -> ctx.setPreferenceByRes(
                "com.calrera.bdayreminder:PREFERENCE_USER_INFO",
                R.string.key_import_facebook_contact,
                enabled
            )
            SyncType.PHONE -> ctx.setPreferenceByRes(
                "com.calrera.bdayreminder:PREFERENCE_USER_INFO",
                R.string.key_import_phone_contact,
                enabled
            )
        }
    }

    fun createEvent(ctx: Context, name: String): LabelType {
        // The counter starts from 1000 when unset and is incremented before it is saved, so the
        // first label gets id 1001 and the next gets 1002.
        var newId = ctx.getPreference("com.calrera.bdayreminder:PREFERENCE_SETTINGS", "newEventId", 1000)
        newId++
        ctx.setPreference("com.calrera.bdayreminder:PREFERENCE_SETTINGS", "newEventId", newId)
        return LabelType(newId, name)
    }


    /**
     * The birthday field is filled by getUserContact, which gives the birthday for a Facebook
     * login and the email for a Google login. All three values are empty when neither login flag
     * is set.
     */
    fun getUserInfo(ctx: Context): HashMap<String, String> {
        val map =
            hashMapOf<String, String>(Person2.nameField to getUserName(ctx), Person2.birthdayField to getUserContact(
                ctx
            ), Person2.photoField to getUserPhoto(ctx)
            )
        return map
    }


    /**
     * Only the save methods below set the login flags, and nothing in this object sets them back
     * to false.
     */
    private fun isGoogleLoggedIn(context: Context): Boolean {
        return context.getPreferenceByRes(
            "com.calrera.bdayreminder:PREFERENCE_USER_INFO",
            R.string.key_google_login_status,
            false
        )
    }

    private fun isFacebookLoggedIn(context: Context): Boolean {
        return context.getPreferenceByRes(
            "com.calrera.bdayreminder:PREFERENCE_USER_INFO",
            R.string.key_facebook_login_status,
            false
        )
    }

    fun saveFacebookUser(
        ctx: Context,
        uid: String,
        name: String,
        photo: String?,
        birthday: String?
    ) {
        // A null photo or birthday leaves any earlier stored value in place, and the login flag is
        // written last, after the profile fields.
        ctx.setPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_USER_INFO", R.string.key_facebook_uid, uid)

        ctx.setPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_USER_INFO", R.string.key_facebook_user_name, name)

        photo?.let {
            ctx.setPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_USER_INFO", R.string.key_facebook_user_photo, it)
        }

        birthday?.let {
            ctx.setPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_USER_INFO", R.string.key_user_birthday, it)
        }

        ctx.setPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_USER_INFO", R.string.key_facebook_login_status, true)
    }

    fun saveGoogleUser(ctx: Context, account: GoogleSignInAccount) {
        // Each nullable account field is stored only when it is present, and the photo Uri is
        // saved in its string form.
        account.displayName?.let {
            ctx.setPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_USER_INFO", R.string.key_google_user_name, it)
        }

        account.email?.let {
            ctx.setPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_USER_INFO", R.string.key_google_user_email, it)
        }

        account.photoUrl?.let {
            ctx.setPreferenceByRes(
                "com.calrera.bdayreminder:PREFERENCE_USER_INFO",
                R.string.key_google_user_photo,
                it.toString()
            )
        }

        ctx.setPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_USER_INFO", R.string.key_google_login_status, true)
    }


    private fun getUserName(context: Context): String {
        // Facebook is checked first, so when both logins are recorded the Facebook name is
        // returned.
        if (isFacebookLoggedIn(context)) {
            return context.getPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_USER_INFO", R.string.key_facebook_user_name, "")
        } else if (isGoogleLoggedIn(context)) {
            return context.getPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_USER_INFO", R.string.key_google_user_name, "")
        }

        return ""
    }

    private fun getUserPhoto(context: Context): String {
        if (isFacebookLoggedIn(context)) {
            return context.getPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_USER_INFO", R.string.key_facebook_user_photo, "")
        } else if (isGoogleLoggedIn(context)) {
            return context.getPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_USER_INFO", R.string.key_google_user_photo, "")
        } else
        return ""
    }

    /**
     * Gives the stored birthday for a Facebook login and the email for a Google login, with an
     * empty default if that value was never saved.
     */
    private fun getUserContact(context: Context): String {
        if (isFacebookLoggedIn(context)) {
            return context.getPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_USER_INFO", R.string.key_user_birthday, "")
        } else if (isGoogleLoggedIn(context)) {
            return context.getPreferenceByRes("com.calrera.bdayreminder:PREFERENCE_USER_INFO", R.string.key_google_user_email, "")
        } else
        return ""
    }
}
