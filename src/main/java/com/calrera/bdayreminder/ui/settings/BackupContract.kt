/*
 * Defines the contract between the backup settings screen and its presenter. The presenter starts
 * backup or restore, either locally or through Google Drive, and the view shows progress,
 * connection errors, messages through onRangeChanged and a finished restore.
 */
package com.calrera.bdayreminder.ui.settings

import android.widget.FrameLayout
import com.google.android.gms.common.ConnectionResult
import com.calrera.bdayreminder.base.Presenter
import com.calrera.bdayreminder.base.RangeChangeListener
import com.calrera.bdayreminder.calendar.hide
import com.calrera.bdayreminder.calendar.show

interface BackupContract {

    interface BackupPresenter : Presenter {
        fun performBackup()

        fun performRestore()

        fun beginBackup()

        fun beginRestore()
    }

    interface BackupView : RangeChangeListener<BackupPresenter> {

        val containerLayout: FrameLayout

        fun showConnectionError(result: ConnectionResult)

        fun onRestoreDone()

        fun showProgress()

        fun hideProgress()

        /**
         * These default helpers toggle containerLayout through the show and hide extensions, so an
         * implementer only has to supply the layout.
         */
        fun showContainer() {
            containerLayout.show()
        }

        fun hideContainer() {
            containerLayout.hide()
        }
    }
}
