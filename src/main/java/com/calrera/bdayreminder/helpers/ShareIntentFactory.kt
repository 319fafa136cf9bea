package com.calrera.bdayreminder.helpers

import android.content.Intent

/**
 * The plain-text send intent that the share chooser offers to other apps.
 */
object ShareIntentFactory {
    /**
     * No chooser is wrapped around it; the caller decides how to offer it.
     */
    fun createIntent(text: String): Intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
}
