/*
 * Sync states whose codes repeat (IDLE, UPDATE and ERROR all share -1), so a code alone cannot
 * identify a state.
 */
package com.calrera.bdayreminder.sync

enum class SyncStatus(val code: Int) {
    IDLE(-1),
    UPDATE(-1),
    CONNECTING(0),
    CONNECTED(1),
    DOWNLOADING(1),
    SUCCESS(2),
    ERROR(-1)
}
