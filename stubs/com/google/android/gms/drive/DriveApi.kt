// Stand-in for the Google Drive Android API's file types (com.google.android.gms.drive), which the
// registry does not serve: the GoogleApiClient-era DriveApi, as far as a wrapper needs it to find a
// file in the app folder by name and MIME type, create it, and read or write its contents.
// The files live in the local folder of Drive.kt; results come back as real, already-done PendingResults.
package com.google.android.gms.drive

import android.os.ParcelFileDescriptor
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Releasable
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.Status
import java.io.InputStream
import java.io.OutputStream

interface DriveApi {
    fun getAppFolder(client: GoogleApiClient): DriveFolder

    /** Empty contents open for writing, to be given to [DriveFolder.createFile]. */
    fun newDriveContents(client: GoogleApiClient): PendingResult<DriveContentsResult>

    interface DriveContentsResult : Result {
        val driveContents: DriveContents?
    }

    interface MetadataBufferResult : Result, Releasable {
        val metadataBuffer: MetadataBuffer
    }
}

interface DriveResource {
    val driveId: DriveId
}

interface DriveFolder : DriveResource {
    fun listChildren(client: GoogleApiClient): PendingResult<DriveApi.MetadataBufferResult>

    /** Creates a file with the title and MIME type of [changeSet], holding [contents] (empty if null). */
    fun createFile(client: GoogleApiClient, changeSet: MetadataChangeSet, contents: DriveContents?): PendingResult<DriveFileResult>

    interface DriveFileResult : Result {
        val driveFile: DriveFile?
    }
}

interface DriveFile : DriveResource {
    /** Opens the file's contents in [mode]; the result has no contents when the file does not exist. */
    fun open(client: GoogleApiClient, mode: Int, listener: DownloadProgressListener?): PendingResult<DriveApi.DriveContentsResult>

    interface DownloadProgressListener {
        fun onProgress(bytesDownloaded: Long, bytesExpected: Long)
    }

    companion object {
        const val MODE_READ_ONLY = ParcelFileDescriptor.MODE_READ_ONLY
        const val MODE_WRITE_ONLY = ParcelFileDescriptor.MODE_WRITE_ONLY
    }
}

interface DriveContents {
    /** The file these contents belong to; null for new contents not yet given to createFile. */
    val driveId: DriveId?
    val inputStream: InputStream
    val outputStream: OutputStream

    /** Saves what was written (and the title/MIME type of [changeSet], if any) into the file. */
    fun commit(client: GoogleApiClient, changeSet: MetadataChangeSet?): PendingResult<Status>

    /** Closes the contents, dropping anything written. */
    fun discard(client: GoogleApiClient)
}

class DriveId internal constructor(internal val id: String) {
    fun asDriveFile(): DriveFile = LocalDriveFile(this)

    override fun equals(other: Any?): Boolean = other is DriveId && other.id == id

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = "DriveId:$id"
}

class Metadata internal constructor(val driveId: DriveId, val title: String, val mimeType: String)

class MetadataBuffer internal constructor(private val items: List<Metadata>) : Iterable<Metadata>, Releasable {
    val count: Int get() = items.size

    operator fun get(index: Int): Metadata = items[index]

    override fun iterator(): Iterator<Metadata> = items.iterator()

    /**
     * Releasing does nothing here, so the items stay readable; the real release frees the buffer's
     * data.
     */
    override fun release() {}
}

class MetadataChangeSet private constructor(val title: String?, val mimeType: String?) {
    class Builder {
        private var title: String? = null
        private var mimeType: String? = null

        fun setTitle(title: String): Builder = apply { this.title = title }

        fun setMimeType(mimeType: String): Builder = apply { this.mimeType = mimeType }

        fun build(): MetadataChangeSet = MetadataChangeSet(title, mimeType)
    }
}
