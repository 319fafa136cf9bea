/*
 * Stores and reads SharedPreferences values of type Long, String, Int, Boolean or Float, choosing
 * the typed accessor from the runtime type of the value or default given; other types throw
 * IllegalArgumentException.
 */
package com.calrera.bdayreminder.calendar

import android.annotation.SuppressLint
import android.content.SharedPreferences

/**
Reads and stores values in SharedPreferences
 */
inline fun <reified T> get(prefs: SharedPreferences, key: String, default: T) = with(prefs) {
    // A null default falls into the else branch and throws, so callers must always pass a non-null
    // default.
    val res: Any = when (default) {
        is Long -> getLong(key, default)
        is String ->  getString(key, default)
        is Int ->  getInt(key, default)
        is Boolean ->  getBoolean(key, default)
        is Float -> getFloat(key, default)
        else -> throw IllegalArgumentException("This type can be saved into Preferences")
    }
    // T is reified, so this cast is checked at runtime; a T that does not match the branch taken
    // throws ClassCastException.
    res as T
}

/**
 * Suppresses the lint check on edit(); the editor is finished by apply() below.
 */
@SuppressLint("CommitPrefEdits")
fun <T> put(prefs: SharedPreferences, key: String, value: T) = with(prefs.edit()) {
    // apply() runs on whichever editor each put call returns, so the write is queued
    // asynchronously rather than committed before returning.
    when (value) {
        is Long ->  putLong(key, value)
        is String -> putString(key, value)
        is Int -> putInt(key, value)
        is Boolean -> putBoolean(key, value)
        is Float -> putFloat(key, value)
        else -> throw IllegalArgumentException("This type can't be saved into Preferences")
    }.apply()
}
