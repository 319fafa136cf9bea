/*
 * Event data for one sync update; fields not passed stay null or zero.
 */
package com.calrera.bdayreminder.sync

data class SyncResult(
    val messageId: Int = 0,
    val message: String? = null,
    val status: SyncStatus? = null,
    val type: SyncType? = null,
    val progress: Int = 0
)
