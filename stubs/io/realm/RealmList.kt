/*
 * Stand-in for Realm's RealmList (the Realm database is not served by Maven Central): a plain list;
 * deleteAllFromRealm removes its rows from the in-memory store.
 */
package io.realm

class RealmList<E> : ArrayList<E> {
    constructor() : super()
    constructor(vararg items: E) : super(items.asList())

    /**
     * Works on any list here; the real one throws unless the list is managed.
     */
    fun deleteAllFromRealm(): Boolean {
        toList().forEach { if (it is RealmModel) Realm.store.delete(it) }
        clear()
        return true
    }
}
