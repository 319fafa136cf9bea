/*
 * Shortcuts for getting Realm's default instance and for reading cursor columns by name.
 */
package com.calrera.bdayreminder.calendar

import android.database.Cursor
import io.realm.Realm

/**
 * Realm counts open instances per thread, so the caller has to close each instance returned here.
 */
fun getRealmInstance(): Realm {
    return Realm.getDefaultInstance()
}

/**
 * getColumnIndexOrThrow raises IllegalArgumentException if the column is absent. The cursor must
 * already sit on a row.
 */
fun Cursor.getIntColumn(columnName: String): Int {
    return this@getIntColumn.getInt(getColumnIndexOrThrow(columnName))
}

fun Cursor.getStringColumn(columnName: String): String {
    return this@getStringColumn.getString(getColumnIndexOrThrow(columnName))
}
