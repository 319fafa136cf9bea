/*
 * The source being synced, each with a distinct code from 0 to 2.
 */
package com.calrera.bdayreminder.sync

enum class SyncType(val code: Int) {
    PHONE(0), FACEBOOK(1), GOOGLE(2)
}
