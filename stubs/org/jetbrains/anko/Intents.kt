// Stand-in for Anko's intent helpers (org.jetbrains.anko 0.10.x), which the registry does not serve.
// Only the helpers the app calls. Each builds the Intent the call names and starts it for real.
package org.jetbrains.anko

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    startActivity(createIntent(this, T::class.java, params))
}

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    startActivityForResult(createIntent(this, T::class.java, params), requestCode)
}

inline fun <reified T : Service> Context.startService(vararg params: Pair<String, Any?>): ComponentName? =
    startService(createIntent(this, T::class.java, params))

/** Dials [number] at once (ACTION_CALL, tel:); false when no app takes the call or it is refused. */
fun Context.makeCall(number: String): Boolean = tryStart(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))

/** Opens the SMS app on [number] (ACTION_SENDTO, smsto:) with [text] as the message body. */
fun Context.sendSMS(number: String, text: String = ""): Boolean =
    tryStart(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number")).putExtra("sms_body", text))

/** Opens a mail app (ACTION_SENDTO, mailto:) addressed to [email]; false when no mail app resolves. */
fun Context.email(email: String, subject: String = "", text: String = ""): Boolean {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        .putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
    if (subject.isNotEmpty()) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    if (text.isNotEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text)
    if (intent.resolveActivity(packageManager) == null) return false
    startActivity(intent)
    return true
}

/** Offers [text] to any app that takes plain text (ACTION_SEND text/plain, through the chooser). */
fun Context.share(text: String, subject: String = ""): Boolean {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, text)
    return tryStart(Intent.createChooser(send, null))
}

private fun Context.tryStart(intent: Intent): Boolean = try {
    startActivity(intent)
    true
} catch (e: Exception) {
    // No app to take it (ActivityNotFoundException) or a permission the app lacks (SecurityException).
    e.printStackTrace()
    false
}

@PublishedApi
internal fun createIntent(context: Context, target: Class<*>, params: Array<out Pair<String, Any?>>): Intent {
    val intent = Intent(context, target)
    for ((key, value) in params) {
        // Arrays, Byte, Short and Char go through the Serializable overload here, where Anko uses
        // their typed overloads; a bad type throws IllegalArgumentException, not AnkoException.
        when (value) {
            null -> intent.putExtra(key, null as Serializable?)
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is Float -> intent.putExtra(key, value)
            is Double -> intent.putExtra(key, value)
            is String -> intent.putExtra(key, value)
            is CharSequence -> intent.putExtra(key, value)
            is Bundle -> intent.putExtra(key, value)
            is Parcelable -> intent.putExtra(key, value)
            is Serializable -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Intent extra $key has wrong type ${value.javaClass.name}")
        }
    }
    return intent
}
