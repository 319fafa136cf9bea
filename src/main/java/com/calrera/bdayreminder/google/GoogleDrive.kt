package com.calrera.bdayreminder.google

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.drive.Drive
import com.google.android.gms.drive.DriveFile
import com.google.android.gms.drive.DriveId
import com.google.android.gms.drive.MetadataChangeSet

/**
 * Keeps single files in the app folder of the user's Google Drive, found by name and MIME type.
 * The file calls block on the Drive results, so they run off the main thread on a connected client.
 */
class GoogleDrive(private val apiClient: GoogleApiClient) {

    fun isAvailable(): Boolean = apiClient.isConnected

    /** Starts connecting; the client's callbacks hear the outcome. */
    fun makeAvailable() {
        apiClient.connect()
    }

    /** Disconnects, and these listeners hear no more of the client. */
    fun disconnect(callbacks: GoogleApiClient.ConnectionCallbacks, listener: GoogleApiClient.OnConnectionFailedListener) {
        apiClient.unregisterConnectionCallbacks(callbacks)
        apiClient.unregisterConnectionFailedListener(listener)
        apiClient.disconnect()
    }

    /** The id of the file with this name and MIME type, created empty when there is none yet. */
    fun getDriveId(fileName: String, mimeType: String): DriveId? {
        // An existing file is reused, so repeated calls never add a second file with the same name
        // and type.
        findFile(fileName, mimeType)?.let { return it }
        // When Drive gives no new contents, nothing is created and the result is null.
        val contents = Drive.DriveApi.newDriveContents(apiClient).await().driveContents ?: return null
        val changeSet = MetadataChangeSet.Builder().setTitle(fileName).setMimeType(mimeType).build()
        // Created in the app folder, the only place findFile searches.
        return Drive.DriveApi.getAppFolder(apiClient).createFile(apiClient, changeSet, contents).await().driveFile?.driveId
    }

    /** Replaces the file's contents; false when there is no such file or the write fails. */
    fun writeFile(id: DriveId?, content: String): Boolean {
        val contents = id?.asDriveFile()?.open(apiClient, DriveFile.MODE_WRITE_ONLY, null)?.await()?.driveContents
                ?: return false
        // Kotlin's writer and readFile's reader both default to UTF-8, so text round-trips; the
        // flush pushes buffered text before commit.
        contents.outputStream.writer().apply { write(content) }.flush()
        return contents.commit(apiClient, null).await().isSuccess
    }

    /** The file's contents, or null when there is no file with this name and MIME type. */
    fun readFile(fileName: String, mimeType: String): String? {
        val contents = findFile(fileName, mimeType)?.asDriveFile()
                ?.open(apiClient, DriveFile.MODE_READ_ONLY, null)?.await()?.driveContents ?: return null
        val text = contents.inputStream.bufferedReader().readText()
        // Read-only contents are discarded rather than committed, since nothing changed.
        contents.discard(apiClient)
        return text
    }

    private fun findFile(fileName: String, mimeType: String): DriveId? {
        val result = Drive.DriveApi.getAppFolder(apiClient).listChildren(apiClient).await()
        try {
            // When several files share the name and type, only the first one listed counts.
            return result.metadataBuffer.firstOrNull { it.title == fileName && it.mimeType == mimeType }?.driveId
        } finally {
            // The buffer is released even when the search throws.
            result.release()
        }
    }
}
