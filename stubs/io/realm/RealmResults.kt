/*
 * Stand-in for Realm's RealmResults (the Realm database is not served by Maven Central): the rows a
 * query found, loaded at once.
 */
package io.realm

import rx.Observable
import java.util.AbstractList

class RealmResults<E : RealmModel> internal constructor(private val rows: List<E>) : AbstractList<E>() {
    override fun get(index: Int): E = rows[index]

    override val size: Int get() = rows.size

    fun isLoaded(): Boolean = true

    /**
     * Emits once and completes; Realm's observable emits on every change.
     */
    fun asObservable(): Observable<RealmResults<E>> = Observable.just(this)

    fun deleteAllFromRealm(): Boolean {
        rows.forEach { Realm.store.delete(it) }
        return rows.isNotEmpty()
    }
}
