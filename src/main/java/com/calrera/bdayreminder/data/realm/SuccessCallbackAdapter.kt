/*
 * Forwards a Realm async transaction success to a Kotlin lambda.
 */
package com.calrera.bdayreminder.data.realm

import io.realm.Realm

internal class SuccessCallbackAdapter(private val onSuccess: () -> Unit) : Realm.Transaction.OnSuccess {
    override fun onSuccess() {
        onSuccess.invoke()
    }
}
