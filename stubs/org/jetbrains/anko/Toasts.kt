// Stand-in for Anko's toast helpers (org.jetbrains.anko 0.10.x), which the registry does not serve.
// Shows a real short Toast, from a string resource or from text.
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

fun Context.toast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
