/*
 * Forwards a Realm async transaction failure to a Kotlin lambda.
 */
package com.calrera.bdayreminder.data.realm

import io.realm.Realm

internal class ErrorCallbackAdapter(private val onError: (Throwable) -> Unit) : Realm.Transaction.OnError {
    override fun onError(error: Throwable) {
        onError.invoke(error)
    }
}
