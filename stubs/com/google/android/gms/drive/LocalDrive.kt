// Stand-in for the Google Drive Android API (com.google.android.gms.drive), which the registry does not
// serve: the local side of DriveApi.kt. In the app folder each file is "<id>" (its contents) beside
// "<id>.meta" (its title and MIME type); contents being written go to a temporary file until commit.
package com.google.android.gms.drive

import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.PendingResults
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.Status
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Properties
import java.util.UUID

/**
 * Serves the Drive interfaces from local files. Most calls first get the Drive client through
 * driveClient(), which throws if the GoogleApiClient is not connected yet. Every result is already
 * complete when it is returned, instead of arriving later from Google Play services. Contents
 * being written go to a temporary file in the app folder, and saveTo moves that file onto the
 * file's id when createFile or commit runs.
 */
internal object LocalDriveApi : DriveApi {
    override fun getAppFolder(client: GoogleApiClient): DriveFolder {
        client.driveClient()
        return LocalAppFolder
    }

    override fun newDriveContents(client: GoogleApiClient): PendingResult<DriveApi.DriveContentsResult> =
        done(ContentsResult(Status.RESULT_SUCCESS, LocalDriveContents(client.driveClient().appFolder, null, DriveFile.MODE_WRITE_ONLY)))
}

internal object LocalAppFolder : DriveFolder {
    override val driveId = DriveId("appDataFolder")

    override fun listChildren(client: GoogleApiClient): PendingResult<DriveApi.MetadataBufferResult> {
        val folder = client.driveClient().appFolder
        val children = folder.listFiles { file -> file.name.endsWith(".meta") }.orEmpty()
            .sortedBy { it.name }
            .map { readMetadata(it) }
        return done(BufferResult(MetadataBuffer(children)))
    }

    override fun createFile(client: GoogleApiClient, changeSet: MetadataChangeSet, contents: DriveContents?): PendingResult<DriveFolder.DriveFileResult> {
        val title = requireNotNull(changeSet.title) { "A new file needs a title" }
        val folder = client.driveClient().appFolder
        val id = DriveId(UUID.randomUUID().toString())
        val file = File(folder, id.id)
        if (contents != null) (contents as LocalDriveContents).saveTo(file) else file.createNewFile()
        writeMetadata(folder, id, title, changeSet.mimeType ?: "application/octet-stream")
        return done(FileResult(Status.RESULT_SUCCESS, LocalDriveFile(id)))
    }
}

internal class LocalDriveFile(override val driveId: DriveId) : DriveFile {
    override fun open(client: GoogleApiClient, mode: Int, listener: DriveFile.DownloadProgressListener?): PendingResult<DriveApi.DriveContentsResult> {
        // Only these two modes are accepted; the Drive API's read-write mode is rejected here.
        require(mode == DriveFile.MODE_READ_ONLY || mode == DriveFile.MODE_WRITE_ONLY) { "Unsupported mode $mode" }
        val folder = client.driveClient().appFolder
        val file = File(folder, driveId.id)
        if (!file.isFile) return done(ContentsResult(Status(CommonStatusCodes.ERROR, "No such file: $driveId"), null))
        if (mode == DriveFile.MODE_READ_ONLY) listener?.onProgress(file.length(), file.length())
        return done(ContentsResult(Status.RESULT_SUCCESS, LocalDriveContents(folder, driveId, mode)))
    }
}

internal class LocalDriveContents(private val folder: File, override val driveId: DriveId?, private val mode: Int) : DriveContents {
    private val pending: File? = if (mode == DriveFile.MODE_WRITE_ONLY) File.createTempFile("contents", ".tmp", folder) else null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    private var closed = false

    override val inputStream: InputStream
        get() {
            check(!closed) { "The contents are closed" }
            check(mode == DriveFile.MODE_READ_ONLY) { "The contents are not open for reading" }
            return input ?: FileInputStream(File(folder, driveId!!.id)).also { input = it }
        }

    override val outputStream: OutputStream
        get() {
            check(!closed) { "The contents are closed" }
            check(mode == DriveFile.MODE_WRITE_ONLY) { "The contents are not open for writing" }
            return output ?: FileOutputStream(pending!!).also { output = it }
        }

    override fun commit(client: GoogleApiClient, changeSet: MetadataChangeSet?): PendingResult<Status> {
        val id = checkNotNull(driveId) { "New contents are saved through DriveFolder.createFile" }
        check(mode == DriveFile.MODE_WRITE_ONLY) { "The contents are not open for writing" }
        client.driveClient()
        saveTo(File(folder, id.id))
        if (changeSet != null) {
            val old = readMetadata(File(folder, id.id + ".meta"))
            writeMetadata(folder, id, changeSet.title ?: old.title, changeSet.mimeType ?: old.mimeType)
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS)
    }

    override fun discard(client: GoogleApiClient) {
        close()
        pending?.delete()
    }

    /** Moves what was written onto [target] and closes the contents. */
    fun saveTo(target: File) {
        check(!closed) { "The contents are closed" }
        close()
        val written = pending!!
        if (!written.renameTo(target)) {
            written.copyTo(target, overwrite = true)
            written.delete()
        }
    }

    private fun close() {
        closed = true
        input?.close()
        output?.close()
    }
}

private class ContentsResult(private val status: Status, override val driveContents: DriveContents?) : DriveApi.DriveContentsResult {
    override fun getStatus(): Status = status
}

private class BufferResult(override val metadataBuffer: MetadataBuffer) : DriveApi.MetadataBufferResult {
    override fun getStatus(): Status = Status.RESULT_SUCCESS

    override fun release() = metadataBuffer.release()
}

private class FileResult(private val status: Status, override val driveFile: DriveFile?) : DriveFolder.DriveFileResult {
    override fun getStatus(): Status = status
}

private fun <R : Result> done(result: R): PendingResult<R> = PendingResults.immediatePendingResult(result)

private fun readMetadata(metaFile: File): Metadata {
    val properties = Properties()
    metaFile.inputStream().use { properties.load(it) }
    val id = DriveId(metaFile.name.removeSuffix(".meta"))
    return Metadata(id, properties.getProperty("title", ""), properties.getProperty("mimeType", ""))
}

private fun writeMetadata(folder: File, id: DriveId, title: String, mimeType: String) {
    val properties = Properties()
    properties.setProperty("title", title)
    properties.setProperty("mimeType", mimeType)
    File(folder, id.id + ".meta").outputStream().use { properties.store(it, null) }
}
