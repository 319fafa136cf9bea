/*
 * Backs up every Person2 record from Realm as Gson JSON, either to a local text file through
 * ExternalStorage's writeTextFile/readTextFile or to a file in the Drive app folder. Restoring
 * wipes the Phone, EmailEntry, EventEntry and Person2 tables and inserts the parsed list in one
 * transaction. Each backup and restore is a Single.fromCallable, so nothing runs until it is
 * subscribed, on whatever scheduler the caller chooses. The Drive client is built with this class
 * as its connection callbacks, which forward connection outcomes to the BackupListener. Backups
 * emit a string resource id describing the outcome, and restores emit false when no content was
 * found.
 */
package com.calrera.bdayreminder.ui.settings.backup

import android.content.Context
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.drive.Drive
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.calendar.logInfo
import com.calrera.bdayreminder.calendar.logWarning
import com.calrera.bdayreminder.model2.EmailEntry
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.model2.Phone
import com.calrera.bdayreminder.google.GoogleDrive
import com.calrera.bdayreminder.helpers.ExternalStorage
import com.calrera.bdayreminder.helpers.SettingsStore
import io.realm.Realm
import java.io.IOException
import java.util.concurrent.Callable
import rx.Single

/**
 * Handles all backup/restore works.
 */
class DriveBackupManager(
    private val ctx: Context,
    private val listener: BackupListener
) : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ExternalStorage {

    /**
     * Delegates to isMounted from ExternalStorage.
     */
    override val isStorageAvailable: Boolean
        get() = isMounted()

    private val appFileName = "appContent.txt"
    private val mimeType = "text/plain"
    private val folderName = "Alfred"
    private val backupFileName = "backup.txt"

    /**
     * Lazy, so the GoogleApiClient is built only when a method that touches Drive first runs; the
     * two local-file methods never create it.
     */
    private val mGoogleDrive: GoogleDrive by lazy { GoogleDrive(buildApiClient(ctx)) }
    /**
     * The Gson instance skips fields declared by RealmObject and ContactDetail, via
     * RealmExclusionStrategy.
     */
    private val mGson: Gson by lazy { createGson() }

    /**
     * Returns true only when Drive is already available; otherwise it calls makeAvailable and
     * returns false, so a false result means Drive is not yet usable.
     */
    fun ensureConnected(): Boolean {
        return if (mGoogleDrive.isAvailable()) true else {
            mGoogleDrive.makeAvailable()
            false
        }
    }

    fun disconnect() {
        // Disconnects only when Drive is connected; otherwise this does nothing and no callback
        // fires.
        if (mGoogleDrive.isAvailable()) {
            mGoogleDrive.disconnect(this, this)
        }
    }

    /**
     * Emits err_no_data when there are no Person2 rows, otherwise backup_local_msg or err_backup
     * depending on whether writing backup.txt in the Alfred folder succeeded.
     */
    fun backupToLocalFile(): Single<Int> = Single.fromCallable(Callable {
        val birthdays = readAllBirthdays()
        if (birthdays.isEmpty()) {
            R.string.err_no_data
        } else {
            val content = mGson.toJson(birthdays)
            if (writeTextFile(folderName, backupFileName, content))
                R.string.backup_local_msg
            else
                R.string.err_backup
        }
    })

    /**
     * A missing or empty backup file gives false and leaves the database untouched. A Gson parse
     * error throws inside the callable and reaches the subscriber as an error.
     */
    fun restoreFromLocalFile(): Single<Boolean> = Single.fromCallable(Callable {
        val jsonContent = readTextFile(folderName, backupFileName)
        if (jsonContent.isNullOrEmpty()) {
            false
        } else {
            val type = LocalBackupToken().type
            val birthdays = mGson.fromJson<List<Person2>>(jsonContent, type)
            replaceAllBirthdays(birthdays)
            true
        }
    })

    fun backupToDrive(): Single<Int> = Single.fromCallable(Callable {
        val birthdays = readAllBirthdays()
        if (birthdays.isEmpty()) {
            R.string.err_no_data
        } else {
            val content = mGson.toJson(birthdays)

            // The same file name and MIME type are used in restoreFromDrive, so both must change
            // together.
            val fileId = mGoogleDrive.getDriveId(appFileName, mimeType)
            if (mGoogleDrive.writeFile(fileId, content))
                R.string.backup_google_msg
            else
                R.string.err_backup
        }
    })

    fun restoreFromDrive(): Single<Boolean> = Single.fromCallable(Callable {
        val content = mGoogleDrive.readFile(appFileName, mimeType)
        if (content.isNullOrEmpty()) {
            false
        } else {
            val type = DriveBackupToken().type
            val birthdays = mGson.fromJson<List<Person2>>(content, type)
            replaceAllBirthdays(birthdays)
            true
        }
    })

    override fun onConnected(bundle: Bundle?) {
        logWarning("Connected to Google Drive")

        listener.onDriveConnected()
    }

    override fun onConnectionSuspended(cause: Int) {
        logWarning("Connection of Google Drive suspended...")

        listener.onDriveSuspended()
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        logWarning("Connection of Google Drive failed!!!")

        listener.onDriveFailed(result)
    }

    private fun buildApiClient(context: Context): GoogleApiClient {
        return GoogleApiClient.Builder(context)
            .addApi(Drive.API)
            .addScope(Drive.SCOPE_APPFOLDER)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()
    }

    private fun createGson(): Gson {
        return GsonBuilder()
            .setExclusionStrategies(RealmExclusionStrategy())
            .create()
    }

    @Throws(IOException::class)
    private fun readAllBirthdays(): List<Person2> {
        // copyFromRealm detaches the results, so they stay readable after use closes the Realm and
        // Gson can serialize them.
        return getRealmInstance().use {
            it.copyFromRealm(it.where(Person2::class.java).findAll())
        }
    }

    @Throws(IOException::class)
    private fun replaceAllBirthdays(birthdays: List<Person2>) {
        getRealmInstance().use {
            // Deletion and insert share one transaction, so an exception during the insert rolls
            // back the deletes and keeps the old data.
            it.executeTransaction(object : Realm.Transaction {
                override fun execute(realm: Realm) {
                    // This flag is set before the wipe and is not rolled back if the transaction
                    // fails.
                    SettingsStore.shouldUpdateList = true

                    logInfo("Deleting all from database")
                    // Child tables are cleared explicitly because deleting Person2 rows alone does
                    // not remove the objects they link to.
                    realm.where(Phone::class.java).findAll().deleteAllFromRealm()
                    realm.where(EmailEntry::class.java).findAll().deleteAllFromRealm()
                    realm.where(EventEntry::class.java).findAll().deleteAllFromRealm()
                    realm.where(Person2::class.java).findAll().deleteAllFromRealm()

                    logWarning("Updating database from backup")
                    // insert stores the unmanaged parsed objects and their linked objects without
                    // returning managed copies.
                    realm.insert(birthdays)
                }
            })
        }
    }

    interface BackupListener {
        fun onDriveConnected()
        fun onDriveSuspended()
        fun onDriveFailed(result: ConnectionResult)
    }
}
