/*
 * Runs backup and restore for the settings view, either against a local file or against Google
 * Drive through DriveBackupManager, which calls back into this class as its BackupListener. The
 * begin methods record a mode and start right away only if the connection is already up, and
 * otherwise onDriveConnected replays that mode. Every operation runs on the io scheduler, reports
 * on the main-thread scheduler and is held in one shared CompositeSubscription, which is cleared
 * before each start. detach has to be the last call.
 */
package com.calrera.bdayreminder.ui.settings

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.schedulers.RxSchedulers
import com.calrera.bdayreminder.calendar.logError
import com.calrera.bdayreminder.calendar.logInfo
import com.calrera.bdayreminder.ui.settings.backup.DriveBackupManager
import rx.subscriptions.CompositeSubscription

class BackupPresenterImpl(ctx: Context, private val view: BackupContract.BackupView) : DriveBackupManager.BackupListener, BackupContract.BackupPresenter {

    /**
     * The manager is created on first use; detach also touches it, so a presenter that never ran
     * an operation still builds the manager just to disconnect it.
     */
    private val mBackupService: DriveBackupManager by lazy { DriveBackupManager(ctx, this) }
    private val mSubscription: CompositeSubscription by lazy { CompositeSubscription() }
    /**
     * Records which Drive flow was requested; only the begin methods set it and nothing resets it,
     * so it stays set after a flow ends.
     */
    private var mode: BackupMode? = null

    private enum class BackupMode {
        BACKUP, RESTORE
    }

    override fun attach() {
    }

    override fun detach() {
        mSubscription.clear()
        // After unsubscribe, RxJava unsubscribes anything later added to this composite straight
        // away, so a detached presenter cannot start new operations.
        mSubscription.unsubscribe()
        mBackupService.disconnect()
    }

    override fun performBackup() {
        mSubscription.clear()
        view.showProgress()
        // Clearing first cancels any running operation. The Int emitted on success is a string
        // resource id that is shown as the info message, and any error shows err_backup instead.
        mSubscription.add(mBackupService.backupToLocalFile()
                .subscribeOn(RxSchedulers.ioScheduler)
                .observeOn(RxSchedulers.mainThreadScheduler)
                .subscribe(rx.functions.Action1<Int> { this.showInfoMessage(it) }, rx.functions.Action1<Throwable> { showErrorMessage(R.string.err_backup) }))
    }

    override fun performRestore() {
        mSubscription.clear()
        view.showProgress()
        // Here a thrown error shows the same message as a missing backup file, whereas
        // startRestoreFlow shows err_restore for errors.
        mSubscription.add(mBackupService.restoreFromLocalFile()
                .subscribeOn(RxSchedulers.ioScheduler)
                .observeOn(RxSchedulers.mainThreadScheduler)
                .subscribe(rx.functions.Action1<Boolean> {
                    // False: there was no backup file, and nothing was restored.
                    if (it) {
                        showInfoMessage(R.string.restore_local_msg)
                        view.onRestoreDone()
                    } else showErrorMessage(R.string.err_no_file_restore)
                }, rx.functions.Action1<Throwable> { showErrorMessage(R.string.err_no_file_restore) }))
    }

    override fun beginBackup() {
        mode = BackupMode.BACKUP

        // When the connection is not up yet, nothing more happens here; the flow continues once
        // DriveBackupManager calls onDriveConnected.
        if (mBackupService.ensureConnected()) {
            // Google Drive is connected
            startBackupFlow()
        }
    }

    override fun beginRestore() {
        mode = BackupMode.RESTORE

        if (mBackupService.ensureConnected()) {
            startRestoreFlow()
        }
    }


    override fun onDriveConnected() {
        logError("Google Drive connected.")
        // Calling beginBackup or beginRestore again checks the connection a second time before
        // starting the flow; when no mode was recorded, only the progress indicator is hidden.
        when (mode) {
            BackupMode.BACKUP -> {
                beginBackup()
                return
            }
            BackupMode.RESTORE -> {
                beginRestore()
                return
            }
            null -> {}
        }
        view.hideProgress()
    }

    override fun onDriveSuspended() {
        logInfo("Google Drive connection suspended!!!")
    }

    override fun onDriveFailed(result: ConnectionResult) {
        view.showConnectionError(result)
    }

    private fun showInfoMessage(messageRes: Int) {
        view.hideProgress()
        // The second argument is 7 here and 6 in showErrorMessage, so the view can tell info
        // messages from errors.
        view.onRangeChanged(messageRes, 7)
    }

    private fun showErrorMessage(messageRes: Int) {
        view.hideProgress()
        view.onRangeChanged(messageRes, 6)
    }

    private fun startBackupFlow() {
        view.showProgress()
        mSubscription.clear()
        mSubscription.add(mBackupService.backupToDrive()
                .subscribeOn(RxSchedulers.ioScheduler)
                .observeOn(RxSchedulers.mainThreadScheduler)
                .subscribe(rx.functions.Action1<Int> { this.showInfoMessage(it) }, rx.functions.Action1<Throwable> { this.showErrorMessage(R.string.err_backup) }))
    }

    private fun startRestoreFlow() {
        mSubscription.clear()
        view.showProgress()

        mSubscription.add(mBackupService.restoreFromDrive()
                .subscribeOn(RxSchedulers.ioScheduler)
                .observeOn(RxSchedulers.mainThreadScheduler)
                .subscribe(rx.functions.Action1<Boolean> {
                    // The restore success callback shows the message first, then tells the view
                    // the restore is done; false means there was no backup file on Drive.
                    if (it) {
                        showInfoMessage(R.string.restore_google_msg)
                        view.onRestoreDone()
                    } else showErrorMessage(R.string.err_no_file_restore)
                }, rx.functions.Action1<Throwable> { this.showErrorMessage(R.string.err_restore) }))
    }
}
