/*
 * Mixin for reading and writing small text files in a folder under the shared external storage
 * root, gated on the implementer's isStorageAvailable flag.
 */
package com.calrera.bdayreminder.helpers

import android.os.Environment
import com.calrera.bdayreminder.calendar.logDebug
import java.io.File

interface ExternalStorage {
    val isStorageAvailable: Boolean

    fun isMounted(): Boolean = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()

    /**
     * Creates the folder if it is missing and replaces any existing file; returns false when
     * storage is unavailable or when an exception is caught and logged.
     */
    fun writeTextFile(dir: String, fileName: String, content: String): Boolean {
        try {
            if (isStorageAvailable) {
                val externalDirectory = File(Environment.getExternalStorageDirectory(), dir)
                if (!externalDirectory.exists()) {
                    externalDirectory.mkdirs()
                }
                val file = File(externalDirectory, fileName)
                file.writeText(content)
                return true
            }
        } catch (ex: Exception) {
            logDebug(ex.localizedMessage)
        }
        return false
    }

    /**
     * Returns null, not an empty string, when storage is unavailable, when the folder or file is
     * absent, or when reading fails.
     */
    fun readTextFile(dir: String, fileName: String): String? {
        try {
            if (isStorageAvailable) {
                val externalDirectory = File(Environment.getExternalStorageDirectory(), dir)
                if (externalDirectory.exists()) {
                    val file = File(externalDirectory, fileName)
                    if (file.exists()) {
                        return file.readText()
                    }
                }
            }
        } catch (ex: Exception) {
            logDebug(ex.localizedMessage)
        }
        return null
    }
}
