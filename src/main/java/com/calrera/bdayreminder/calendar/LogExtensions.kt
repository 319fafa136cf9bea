/*
 * Defines inline logging hooks on any receiver. Callers still evaluate the arguments they pass,
 * even though nothing is logged.
 */
package com.calrera.bdayreminder.calendar

// These logging helpers do nothing.

inline fun Any.logDebug(msg: String) {
}

/**
 * When msg is omitted, the default still reads e.localizedMessage at each call site.
 */
inline fun Any.logException(e: Throwable, msg: String = e.localizedMessage) {
}

inline fun Any.logInfo(msg: String) {
}

inline fun Any.logExceptionWarning(e: Throwable, msg: String) {
}

inline fun Any.logWarning(msg: String) {
}

inline fun Any.logError(msg: String) {
}
