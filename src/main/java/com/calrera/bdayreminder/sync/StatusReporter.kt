/*
 * Default methods let any implementing class broadcast sync updates as SyncResult events on the
 * default EventBus, so subscribers need no reference to the sender. sendStatus carries progress;
 * sendMessage carries text and leaves progress at zero.
 */
package com.calrera.bdayreminder.sync

import org.greenrobot.eventbus.EventBus

interface StatusReporter {
    fun sendStatus(syncStatus: SyncStatus, progress: Int = 0, type: SyncType = SyncType.PHONE) {
        EventBus.getDefault().post(
            SyncResult(
                status = syncStatus,
                type = type,
                progress = progress
            )
        )
    }

    fun sendMessage(message: String, syncStats: SyncStatus, type: SyncType) {
        EventBus.getDefault().post(
            SyncResult(
                status = syncStats,
                message = message,
                type = type
            )
        )
    }
}
