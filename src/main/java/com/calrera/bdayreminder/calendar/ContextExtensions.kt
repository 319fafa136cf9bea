/*
 * Extension helpers let contexts and activities fetch system services, read and write shared
 * preferences, and show toasts, snackbars and dialogs. They also launch other apps for store
 * pages, gallery or contact picks, messaging and sharing. Most launchers wrap startActivity in a
 * try block and turn a missing handler into a warning or error toast rather than a crash. The
 * preference helpers open a private file by name, or the default file, and pass it with the key to
 * get or put, resolving resource-ID keys to text first. The pick helpers only start the activity,
 * and their results arrive later in that activity's onActivityResult.
 */
package com.calrera.bdayreminder.calendar

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Parcelable
import android.preference.PreferenceManager
import android.provider.ContactsContract
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.telephony.PhoneNumberUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.widget.snackbar.SnackbarBuilder
import com.calrera.bdayreminder.widget.toast.ToastBuilder
import permissions.dispatcher.PermissionRequest
import java.util.UUID

/**
 * Returns a random UUID in its hyphenated text form.
 */
fun randomUuid(): String {
    return UUID.randomUUID().toString()
}

fun Context.getSearchManager(): SearchManager {
    return getSystemService(Context.SEARCH_SERVICE) as SearchManager
}

fun Context.getNotificationManager(): NotificationManager {
    return getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}

fun Context.getAlarmManager(): AlarmManager {
    return getSystemService(Context.ALARM_SERVICE) as AlarmManager
}

fun Context.getConnectivityManager(): ConnectivityManager {
    return getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}

fun Context.getClipboardManager(): ClipboardManager {
    return getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
}

fun Context.getInputMethodManager(): InputMethodManager {
    return getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}

fun Context.copyToClipboard(message: String) {
    getClipboardManager().setPrimaryClip(ClipData.newPlainText("message", message))
    // An empty message still replaces the clip, but the confirmation toast appears only for
    // non-empty text.
    if (message.length > 0) {
        Toast.makeText(this, R.string.clip_msg, Toast.LENGTH_LONG).show()
    }
}

fun Context.getColor(resId: Int): Int {
    return ContextCompat.getColor(this, resId)
}

fun Context.getStringArrayRes(resInt: Int): List<String> {
    return resources.getStringArray(resInt).toList()
}

fun Context.openAppInStore() {
    try {
        // Tries the store app's market scheme first. If no activity handles it, the catch opens
        // the same package page as a web URL.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    } catch (e: ActivityNotFoundException) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
    }
}

fun Activity.pickImageFromGallery() {
    try {
        // The picked image's URI comes back to this activity's onActivityResult under request code
        // 9090, which the handler has to check for.
        startActivityForResult(
            Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            ), 9090
        )
    } catch (e: Exception) {
        // Any exception, not only a missing gallery app, ends here with a warning toast.
        showWarningToast(R.string.err_gallery_not_found)
    }
}

fun Activity.pickContact() {
    try {
        // The chosen contact comes back to onActivityResult under request code 1010.
        startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 1010)
    } catch (e: Exception) {
        showWarningToast(R.string.err_phonebook_not_found)
    }
}

/**
 * Returns null when no view has focus, since there is then no window token to hide the keyboard
 * from. Otherwise it returns what hideSoftInputFromWindow reports.
 */
fun Activity.hideKeyboard(): Boolean? {
    val view: View? = currentFocus
    return if (view != null) {
        getInputMethodManager().hideSoftInputFromWindow(view.windowToken, 0)
    } else {
        null
    }
}

fun Context.getStringRes(resId: Int): String {
    return getString(resId)
}

/**
 * T is reified, so each inlined call keeps its concrete type when it reaches get. The file named
 * by name is opened in private mode.
 */
inline fun <reified T> Context.getPreference(name: String, key: String, defaultValue: T): T {
    // The file is read through get with the given default.
    return get(this@getPreference.getSharedPreferences(name, Context.MODE_PRIVATE), key, defaultValue)
}

/**
 * The key is a string resource ID that is turned into its text before lookup, so it reads the same
 * entry as a plain-string call with that text.
 */
inline fun <reified T> Context.getPreferenceByRes(name: String, key: Int, defaultValue: T): T {
    return get(this@getPreferenceByRes.getSharedPreferences(name, Context.MODE_PRIVATE), getStringRes(key), defaultValue)
}

/**
 * Counterpart of getPreference: it opens the same named private file and passes it to put with the
 * key and value.
 */
fun <T> Context.setPreference(name: String, key: String, value: T) {
    return put(this@setPreference.getSharedPreferences(name, Context.MODE_PRIVATE), key, value)
}

/**
 * Resolves the resource-ID key to its text, so it writes the entry that getPreferenceByRes with
 * the same ID reads.
 */
fun <T> Context.setPreferenceByRes(name: String, key: Int, value: T) {
    return put(this@setPreferenceByRes.getSharedPreferences(name, Context.MODE_PRIVATE), getStringRes(key), value)
}

/**
 * Reads from the application's default preferences file instead of a named one, using a
 * resource-ID key.
 */
inline fun <reified T> Context.getDefaultPreference(key: Int, defaultValue: T): T {
    return get(PreferenceManager.getDefaultSharedPreferences(this), getStringRes(key), defaultValue)
}

/**
 * The snackbar helpers differ only in the builder steps they chain. This one uses resource text
 * and duration(0), then build() before show().
 */
fun AppCompatActivity.showSnackbar(stringRes: Int) {
    SnackbarBuilder.get()
        .with(this)
        .text(stringRes)
        .duration(0)
        .build()
        .show()
}

fun AppCompatActivity.showSnackbarMessage(message: String) {
    SnackbarBuilder.get()
        .with(this)
        .text(message)
        .duration(0)
        .build()
        .show()
}

/**
 * The action variants call actionNormal() and then show() directly, with no build() step.
 */
fun AppCompatActivity.showSnackbarWithAction(stringRes: Int) {
    SnackbarBuilder.get()
        .with(this)
        .text(stringRes)
        .duration(0)
        .actionNormal()
        .show()
}

fun AppCompatActivity.showSnackbarMessageWithAction(message: String) {
    SnackbarBuilder.get()
        .with(this)
        .text(message)
        .duration(0)
        .actionNormal()
        .show()
}

/**
 * Unlike showSnackbarMessageAlt, this one sets no duration and adds gravitySide(0) after
 * gravity().
 */
fun AppCompatActivity.showSnackbarAlt(stringRes: Int) {
    SnackbarBuilder.get()
        .with(this)
        .text(stringRes)
        .gravity()
        .gravitySide(0)
        .show()
}

fun AppCompatActivity.showSnackbarMessageAlt(message: String) {
    SnackbarBuilder.get()
        .with(this)
        .text(message)
        .duration(0)
        .gravity()
        .show()
}

/**
 * Chains accent() and gravitySide(0), with no duration or gravity() step.
 */
fun AppCompatActivity.showSnackbarOther(stringRes: Int) {
    SnackbarBuilder.get()
        .with(this)
        .text(stringRes)
        .accent()
        .gravitySide(0)
        .show()
}

/**
 * Each toast helper resolves the resource to text with getStringRes and passes it to the matching
 * ToastBuilder style.
 */
fun Context.showErrorToast(stringRes: Int) {
    ToastBuilder.error(this, getStringRes(stringRes)).show()
}

fun Context.showInfoToast(stringRes: Int) {
    ToastBuilder.info(this, getStringRes(stringRes)).show()
}

fun Context.showWarningToast(stringRes: Int) {
    ToastBuilder.warning(this, getStringRes(stringRes)).show()
}

fun Context.showSuccessToast(stringRes: Int) {
    ToastBuilder.success(this, getStringRes(stringRes)).show()
}

fun Context.queryShareTargets(): List<ResolveInfo> {
    // Lists activities that accept plain-text ACTION_SEND. With flags 0, matches lacking the
    // default category are included too. The extra text plays no part in matching.
    return packageManager.queryIntentActivities(Intent(Intent.ACTION_SEND, null).apply {
        putExtra(Intent.EXTRA_TEXT, "Sharing is happiness.")
        type = "text/plain"
    }, 0)
}

/**
 * headerRes defaults to the shared permission header, and gotItRes supplies the body text.
 */
fun Context.showPermissionDialog(headerRes: Int = R.string.permission_header, gotItRes: Int, request: PermissionRequest) {
    MaterialDialog.Builder(this@showPermissionDialog)
        .title(headerRes)
        .content(gotItRes)
        .positiveText(android.R.string.ok)
        .onPositive(object : MaterialDialog.SingleButtonCallback {
            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                // proceed() continues the pending permission request before the dialog closes. The
                // dialog has no other button, and nothing here calls cancel on request.
                request.proceed()
                dialog.dismiss()
            }
        })
        .show()
}

fun Context.showSettingsDialog(messageRes: Int) {
    MaterialDialog.Builder(this@showSettingsDialog)
        .content(messageRes)
        .positiveText(R.string.action_settings)
        .onPositive(object : MaterialDialog.SingleButtonCallback {
            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                // Opens this app's details page in system settings before closing the dialog.
                openAppSettings()
                dialog.dismiss()
            }
        })
        .negativeText(R.string.action_not_now)
        .onNegative(DismissListener)
        .show()
}

fun Context.openAppSettings() {
    try {
        val intent = Intent().apply {
            action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // The package-scheme URI names this app's package, which selects the details page to
            // open.
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
    } catch (e: Exception) {
        showWarningToast(R.string.err_device_settings_not_found)
    }
}

fun Context.sendSmsViaTelegram(number: String, message: String) {
    // The smsto: URI carries the number as the address, and the text travels in the sms_body
    // extra.
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number"))
    intent.putExtra("sms_body", message)
    // Limiting the intent to one package makes startActivity throw ActivityNotFoundException when
    // that app is absent, and the catch turns this into an error toast.
    intent.setPackage("org.telegram.messenger")
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        showErrorToast(R.string.err_no_telegram)
    }
}

fun Context.openFacebookMessenger(uid: String, message: String) {
    try {
        // Any app registered for this URI scheme may handle it. If none is, the catch shows an
        // error toast.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("fb://messaging/$uid")))
    } catch (e: ActivityNotFoundException) {
        showErrorToast(R.string.err_no_messenger)
    }
}

fun Context.sendWhatsAppMessage(number: String, message: String) {
    val sendIntent = Intent(Intent.ACTION_MAIN)
    sendIntent.putExtra("jid", (PhoneNumberUtils.stripSeparators(number)) + "@s.whatsapp.net")
    sendIntent.putExtra(Intent.EXTRA_TEXT, message)
    sendIntent.type = "text/plain"
    // The explicit component targets a single activity, so a missing app raises
    // ActivityNotFoundException.
    sendIntent.component = ComponentName("com.whatsapp", "com.whatsapp.Conversation")
    try {
        startActivity(sendIntent)
    } catch (e: ActivityNotFoundException) {
        showErrorToast(R.string.err_no_whatsapp)
    }
}

/**
 * Builds a chooser listing every app that handles proto's action and type, except those whose
 * package is in forbiddenChoice. If that leaves nothing, it falls back to a plain chooser over
 * proto.
 */
fun Context.shareExcluding(proto: Intent, forbiddenChoice: Array<String>) {
    val targetedShareIntents = mutableListOf<Intent>()
    val intentMetaInfo = mutableListOf<HashMap<String, String>>()
    val intent = Intent(proto.action)
    intent.type = proto.type
    // Only the action and type are copied into this probe intent, so matching ignores proto's
    // data, categories and extras.
    val resInfo = packageManager.queryIntentActivities(intent, 0)
    if (!resInfo.isEmpty()) {
        for (info in resInfo) {
            // Entries without activity info are skipped, since they cannot be targeted by class.
            info.activityInfo ?: continue
            if (forbiddenChoice.toList().contains(info.activityInfo.packageName)) {
                continue
            }
            val map = HashMap<String, String>()
            map["packageName"] = info.activityInfo.packageName
            map["className"] = info.activityInfo.name
            map["simpleName"] = info.activityInfo.loadLabel(packageManager).toString()
            intentMetaInfo += map
        }
        if (!intentMetaInfo.isEmpty()) {
            // sorting for nice readability
            if(intentMetaInfo.size > 1)
                // Sorts the targets by their user-visible label.
                intentMetaInfo.sortBy { it["simpleName"] }
            // create the custom intent list
            for (metaInfo in intentMetaInfo) {
                // Each target gets its own clone of proto with an explicit package and class, so
                // proto's extras and data still reach the chosen app.
                val targetedShareIntent = proto.clone() as Intent
                targetedShareIntent.setPackage(metaInfo["packageName"])
                targetedShareIntent.setClassName(metaInfo["packageName"], metaInfo["className"])
                targetedShareIntents.add(targetedShareIntent)
            }
            // The last sorted target becomes the chooser's base intent, and the rest go in as
            // initial intents. For example, sorted targets A, B, C give base C, with A and B as
            // extras.
            val chooserIntent = Intent.createChooser(targetedShareIntents.removeAt(targetedShareIntents.size - 1), getStringRes(R.string.share_via))
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toTypedArray<Parcelable>())
            startActivity(chooserIntent)
            return
        }
    }
    // Reached when nothing resolves or every match was excluded. This chooser is unfiltered, so
    // excluded packages can appear in it.
    startActivity(Intent.createChooser(proto, getString(R.string.share_via)))
}
